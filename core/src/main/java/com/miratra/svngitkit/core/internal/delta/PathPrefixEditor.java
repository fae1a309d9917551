/*
 * Wraps a delta editor so that edits made relative to a subtree are replayed as if they sat under
 * a fixed prefix path. Each path argument, including copy sources, is joined to the prefix before
 * the call is forwarded, while null paths and calls without a path pass through unchanged.
 * openRoot opens the root and then each directory of the prefix, letting a registered override
 * open a directory itself. closeEdit closes that many directories before closing the edit, so the
 * two calls bracket the whole edit.
 */
package com.miratra.svngitkit.core.internal.delta;

import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import com.miratra.svngitkit.core.internal.PathUtil;
import com.miratra.svngitkit.core.remote.BranchBinding;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class PathPrefixEditor implements DeltaEditor
{

    private final String prefix;
    private final DeltaEditor delegate;
    /**
     * The number of directories closeEdit closes before forwarding. It has to equal the number of
     * directories openRoot opened for the prefix, or the delegate sees unbalanced opens and
     * closes.
     */
    private final int depth;
    /**
     * Keyed by the override's path. A second override for the same path replaces the first.
     */
    private final Map overrides;

    public PathPrefixEditor( DeltaEditor delegate, String prefix )
    {
        this.delegate = delegate;
        this.prefix = prefix;
        this.depth = PathUtil.getDepth( prefix );
        this.overrides = new HashMap();
    }


    /**
     * Overrides are consulted only in openRoot, so they must be added before the edit starts.
     */
    public void addOverride( DirOverride override )
    {
        overrides.put( override.getPath(), override );
    }

    @Override
    public void visitFile( BranchBinding location, String file, long revision )
    {
        // A null file is forwarded as null rather than being joined to the prefix.
        delegate.visitFile( location, file == null ? null : PathUtil.append( prefix, file ), revision );
    }

    @Override
    public void visitDir( BranchBinding location, long revision ) throws SVNException
    {
        delegate.visitDir( location, revision );
    }

    @Override
    public void finishEdit()
    {
        delegate.finishEdit();
    }

    @Override
    public void visitRoot( BranchBinding location )
    {
        delegate.visitRoot( location );
    }

    @Override
    public void targetRevision( long revision ) throws SVNException
    {
        delegate.targetRevision( revision );
    }

    @Override
    public void openRoot( long revision ) throws SVNException
    {
        // The delegate's root is opened first, then the prefix directories in the order
        // getPrefixPaths returns them, so each directory is opened after its parent.
        delegate.openRoot( revision );
        // open every directory of the prefix, unless an override handles it
        for ( String name : PathUtil.getPrefixPaths( prefix, 1, true ) )
        {
            DirOverride override = (DirOverride) overrides.get( name );
            if ( override == null )
            {
                // Each prefix directory is opened with the same revision as the root.
                delegate.openDir( name, revision );
            }
            else
            {
                // The override opens the directory itself on the delegate in place of a plain
                // openDir.
                override.open( delegate, revision );
            }
        }
    }

    @Override
    public void deleteEntry( String file, long revision ) throws SVNException
    {
        delegate.deleteEntry( PathUtil.append( prefix, file ), revision );
    }

    @Override
    public void absentDir( String file ) throws SVNException
    {
        delegate.absentDir( PathUtil.append( prefix, file ) );
    }

    @Override
    public void absentFile( String file ) throws SVNException
    {
        delegate.absentFile( PathUtil.append( prefix, file ) );
    }

    @Override
    public void addDir( String path, String copyFrom, long revision ) throws SVNException
    {
        // A copy source is prefixed the same way, so it is taken to lie under the same prefix as
        // the target; a null source stays null.
        delegate.addDir( PathUtil.append( prefix, path ), copyFrom == null ? null : PathUtil.append( prefix, copyFrom ), revision );
    }

    @Override
    public void openDir( String path, long revision ) throws SVNException
    {
        delegate.openDir( PathUtil.append( prefix, path ), revision );
    }

    @Override
    public void changeDirProperty( String name, SVNPropertyValue value ) throws SVNException
    {
        delegate.changeDirProperty( name, value );
    }

    @Override
    public void closeDir() throws SVNException
    {
        // Closes only directories the caller opened. The prefix directories stay open until
        // closeEdit.
        delegate.closeDir();
    }

    @Override
    public void addFile( String path, String copyFrom, long revision ) throws SVNException
    {
        delegate.addFile( PathUtil.append( prefix, path ), copyFrom == null ? null : PathUtil.append( prefix, copyFrom ), revision );
    }

    @Override
    public void openFile( String file, long revision ) throws SVNException
    {
        delegate.openFile( PathUtil.append( prefix, file ), revision );
    }

    @Override
    public void changeFileProperty( String name, String what, SVNPropertyValue value ) throws SVNException
    {
        delegate.changeFileProperty( PathUtil.append( prefix, name ), what, value );
    }

    @Override
    public void closeFile( String file, String value ) throws SVNException
    {
        delegate.closeFile( PathUtil.append( prefix, file ), value );
    }

    @Override
    public SVNCommitInfo closeEdit() throws SVNException
    {
        // close the directories opened for the prefix
        for ( int i = 0; i < depth; i++ )
        {
            delegate.closeDir();
        }
        return delegate.closeEdit();
    }

    @Override
    public void abortEdit() throws SVNException
    {
        // Only the edit is aborted here; the prefix directories are not closed first.
        delegate.abortEdit();
    }

    @Override
    public void applyTextDelta( String what, String value ) throws SVNException
    {
        delegate.applyTextDelta( PathUtil.append( prefix, what ), value );
    }

    @Override
    public OutputStream textDeltaChunk( String name, SVNDiffWindow value ) throws SVNException
    {
        return delegate.textDeltaChunk( PathUtil.append( prefix, name ), value );
    }

    @Override
    public void textDeltaEnd( String value ) throws SVNException
    {
        // The single argument is treated as a path and gets the prefix like the other path
        // arguments.
        delegate.textDeltaEnd( PathUtil.append( prefix, value ) );
    }

    @Override
    public void flush()
    {
        delegate.flush();
    }

}
