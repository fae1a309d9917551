// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core.io;

import org.tmatesoft.svn.core.*;
import org.tmatesoft.svn.core.io.diff.*;

/**
 * In SVNKit this interface extends ISVNDeltaConsumer, which declares the three text-delta methods;
 * here they are declared directly, so an editor is not an ISVNDeltaConsumer.
 */
public interface ISVNEditor  {
    void targetRevision(long revision) throws SVNException;
    void openRoot(long revision) throws SVNException;
    void deleteEntry(String path, long revision) throws SVNException;
    void absentDir(String path) throws SVNException;
    void absentFile(String path) throws SVNException;
    void addDir(String path, String copyFromPath, long copyFromRevision) throws SVNException;
    void openDir(String path, long revision) throws SVNException;
    void changeDirProperty(String name, SVNPropertyValue value) throws SVNException;
    void closeDir() throws SVNException;
    void addFile(String path, String copyFromPath, long copyFromRevision) throws SVNException;
    void openFile(String path, long revision) throws SVNException;
    void changeFileProperty(String path, String propertyName, SVNPropertyValue propertyValue) throws SVNException;
    void closeFile(String path, String textChecksum) throws SVNException;
    SVNCommitInfo closeEdit() throws SVNException;
    void abortEdit() throws SVNException;
    void applyTextDelta(String path, String baseChecksum) throws SVNException;
    java.io.OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws SVNException;
    void textDeltaEnd(String path) throws SVNException;
}
