/*
 * Passes a delta edit through to another editor while correcting directory adds and opens against
 * what the repository actually holds. Paired stacks of repository paths and revisions follow the
 * directory nesting: they start at the root in openRoot and switch to the copy source when a
 * directory is copied. A session of this class's own is asked whether each directory exists at
 * that path and revision. A directory added without a copy source is opened instead when it
 * already exists, and an opened directory is added when it does not. A directory counts as missing
 * when it or an ancestor was deleted earlier in the edit and no nearer copy source covers it.
 */
package com.miratra.svngitkit.core.internal.editor;

import com.miratra.svngitkit.core.exception.CancelException;
import com.miratra.svngitkit.core.exception.CoreException;
import com.miratra.svngitkit.core.exception.EditException;
import com.miratra.svngitkit.core.internal.PathUtils;
import com.miratra.svngitkit.core.internal.RepositoryAccess;
import com.miratra.svngitkit.core.model.Mode;
import com.miratra.svngitkit.core.model.PathNames;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Stack;

import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class DeletionAwareEditor implements DeltaEditor {
    private final DeltaEditor delegate;
    private final long revision;
    /**
     * May be null; then every check not settled by a deletion goes to the repository session.
     */
    private final Set existingDirs;
    private RepositoryAccess repositoryAccess;
    /**
     * Its URL becomes the session location when useRepositoryRoot is false.
     */
    private PathNames rootLocator;
    private boolean useRepositoryRoot;
    private SVNRepository repository;
    /**
     * pathStack and revisionStack are always pushed and popped together, so the top pair names the
     * repository path and revision of the directory now open; both stay empty until openRoot, and
     * addDir or openDir before it fails on the empty stack.
     */
    private final Stack pathStack;
    private final Stack revisionStack;
    /**
     * Copy sources of copied directories; a match on the way up from a path cancels any deletion
     * recorded above it.
     */
    private final Set addedDirs;
    private final Set deletedEntries;

    public DeletionAwareEditor(DeltaEditor delegate, long revision, Set existingDirs, RepositoryAccess repositoryAccess, PathNames rootLocator, boolean useRepositoryRoot) {
        this.delegate = delegate;
        this.revision = revision;
        this.existingDirs = existingDirs;
        this.repositoryAccess = repositoryAccess;
        this.rootLocator = rootLocator;
        this.useRepositoryRoot = useRepositoryRoot;
        pathStack = new Stack();
        revisionStack = new Stack();
        addedDirs = new HashSet();
        deletedEntries = new HashSet();
    }

    @Override
    public void beginRevisionAtPath(final Mode revision, final String pathAndRest, final long revNo) throws CoreException {
        delegate.beginRevisionAtPath(revision, pathAndRest, revNo);
    }

    @Override
    public void beginRevision(final Mode revision, final long revNo) throws CoreException, SVNException {
        delegate.beginRevision(revision, revNo);
    }

    @Override
    public void resetEdit() throws CoreException {
        delegate.resetEdit();
    }

    @Override
    public void skipEntry(Mode path) throws EditException, CancelException {
        delegate.skipEntry(path);
    }

    @Override
    public void targetRevision(long revNo) throws EditException, SVNException {
        delegate.targetRevision(revNo);
    }

    @Override
    public void openRoot(long revNo) throws CoreException, IOException, SVNException {
        delegate.openRoot(revNo);
        // The session opened here is closed in finishEdits, which skips it when openRoot never
        // ran. Paths passed to checkPath are relative to the location chosen below.
        repository = repositoryAccess.createRepository();
        if (useRepositoryRoot) {
            repository.setLocation(repository.getRepositoryRoot(true), false);
        }
        else {
            repository.setLocation(rootLocator.getUrl(), false);
        }
        // The root pair uses the revision given to the constructor, not the revNo passed to
        // openRoot.
        pathStack.push("");
        revisionStack.push(revision);
    }

    @Override
    public void deleteEntry(String path, long revNo) throws CoreException, IOException, SVNException {
        delegate.deleteEntry(path, revNo);
        // Recorded so that later adds or opens at or below this path count as missing without
        // querying the session.
        deletedEntries.add(path);
    }

    @Override
    public void absentDir(String path) throws CoreException, IOException, SVNException {
        delegate.absentDir(path);
    }

    @Override
    public void absentFile(String path) throws CoreException, IOException, SVNException {
        delegate.absentFile(path);
    }

    @Override
    public void addDir(String name, String copyFromPath, long copyFromRevision) throws CoreException, IOException, SVNException {
        if (copyFromPath != null) {
            delegate.addDir(name, copyFromPath, copyFromRevision);
            // Children of a copied directory are looked up under the copy source at the copy
            // revision. The copy source is recorded so that deletions above it no longer apply to
            // paths below it.
            pathStack.push(copyFromPath);
            revisionStack.push(copyFromRevision);
            addedDirs.add(copyFromPath);
        }
        else {
            // The path is the parent's tracked path plus PathUtils.getName(name), so under a copy
            // it points into the copy source. For example, with branches/x/a at 10 on top, a child
            // whose name ends in b is checked as branches/x/a/b at revision 10.
            final String nextPath = PathUtils.append((String) pathStack.peek(), PathUtils.getName(name));
            final long nextRevision = ((Long) revisionStack.peek()).longValue();
            if (isDirectory(nextPath, nextRevision)) {
                // An existing directory is forwarded as an open with revision -1 instead of an
                // add.
                delegate.openDir(name, -1);
            }
            else {
                delegate.addDir(name, copyFromPath, copyFromRevision);
            }
            pathStack.push(nextPath);
            revisionStack.push(nextRevision);
        }
    }

    @Override
    public void openDir(String name, long revision) throws CoreException, IOException, SVNException {
        final String nextPath = PathUtils.append((String) pathStack.peek(), PathUtils.getName(name));
        final long nextRevision = ((Long) revisionStack.peek()).longValue();
        // Mirrors addDir: a directory that is not found, or was deleted earlier in the edit, is
        // forwarded as an add with no copy source.
        if (isDirectory(nextPath, nextRevision)) {
            delegate.openDir(name, -1);
        }
        else {
            delegate.addDir(name, null, -1);
        }
        pathStack.push(nextPath);
        revisionStack.push(nextRevision);
    }

    @Override
    public void changeDirProperty(String name, SVNPropertyValue value) throws CoreException, IOException, SVNException {
        delegate.changeDirProperty(name, value);
    }

    @Override
    public void closeDir() throws CoreException, IOException, SVNException {
        // Pops before forwarding, so the stacks describe the parent again even if the delegate
        // throws.
        pathStack.pop();
        revisionStack.pop();
        delegate.closeDir();
    }

    @Override
    public void addFile(String path, String copyFromPath, long copyFromRevision) throws CoreException, IOException, SVNException {
        delegate.addFile(path, copyFromPath, copyFromRevision);
    }

    @Override
    public void openFile(String path, long revision) throws CoreException, IOException, SVNException {
        delegate.openFile(path, revision);
    }

    @Override
    public void changeFileProperty(String path, String name, SVNPropertyValue value) throws CoreException, IOException, SVNException {
        delegate.changeFileProperty(path, name, value);
    }

    @Override
    public void closeFile(String path, String textChecksum) throws CoreException, IOException, SVNException {
        delegate.closeFile(path, textChecksum);
    }

    @Override
    public SVNCommitInfo closeEdit() throws CoreException, IOException, SVNException {
        return delegate.closeEdit();
    }

    @Override
    public void abortEdit() throws CoreException, IOException, SVNException {
        delegate.abortEdit();
    }

    @Override
    public void applyTextDelta(String path, String baseChecksum) throws CoreException, IOException, SVNException {
        delegate.applyTextDelta(path, baseChecksum);
    }

    @Override
    public OutputStream textDeltaChunk(String path, SVNDiffWindow diffWindow) throws CoreException, IOException, SVNException {
        return delegate.textDeltaChunk(path, diffWindow);
    }

    @Override
    public void textDeltaEnd(String path) throws CoreException, IOException, SVNException {
        delegate.textDeltaEnd(path);
    }

    @Override
    public void finishEdits() throws CoreException {
        try {
            delegate.finishEdits();
        }
        finally {
            // The finally block closes the session even when the delegate's finishEdits throws.
            if (repository != null) {
                repository.closeSession();
            }
        }
    }

    /**
     * A deleted path or ancestor is never a directory, and a listed existing directory always is;
     * only otherwise is the session asked for the node kind at that path and revision.
     */
    private boolean isDirectory(String path, long revision) throws SVNException {
        if (isDeletedAncestor(path)) {
            return false;
        }
        if (existingDirs != null && existingDirs.contains(path)) {
            return true;
        }
        return repository.checkPath(path, revision) == SVNNodeKind.DIR;
    }

    /**
     * For example, with trunk deleted and trunk/a recorded as a copy source, trunk/a/b meets
     * trunk/a first and is not deleted, while trunk/c reaches trunk and is.
     */
    private boolean isDeletedAncestor(String path) {
        // The nearest match on the way up wins, so a copy source below a deleted one clears the
        // path. The empty root path is never checked.
        for (String current = path;
             current.length() > 0;
             current = PathUtils.getParent(current)) {
            if (addedDirs.contains(current)) {
                return false;
            }
            if (deletedEntries.contains(current)) {
                return true;
            }
        }
        return false;
    }
}
