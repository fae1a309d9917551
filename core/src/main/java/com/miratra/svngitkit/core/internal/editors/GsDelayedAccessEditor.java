/*
 * Wraps another IGsEditor and holds back directory and file opens, plain directory adds and some
 * directory property changes in a queue, so that paths which end up unchanged produce no calls in
 * the wrapped editor. A call that changes content first replays the whole queue in order through
 * performAccess and then forwards itself. closeDir and closeFile with a non-empty queue instead
 * pop the queued entries of the node being closed, so that node's open or add and its close are
 * both dropped. Replay always empties the queue, so the queue holds only the innermost chain of
 * unforwarded opens and adds, and a close therefore always matches the tail.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.walk.GsPropertiesManager;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsInitParameters;

import java.io.IOException;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNCommitInfo;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.io.diff.SVNDiffWindow;

public class GsDelayedAccessEditor implements IGsEditor
{
  private enum EditorCallKind
  {
    OPEN, ADD, CHANGE_PROPERTY
  }

  /**
   * One recorded editor call; only the fields its kind needs are filled, and for ADD the revision
   * holds the copy-from revision.
   */
  private static class Entry
  {
    private final boolean file;
    private final String path;
    private final long revision;
    private final EditorCallKind callKind;
    private final String copyFromPath;
    private final String propertyName;
    private final SVNPropertyValue propertyValue;

    public Entry( final boolean file,
                  final String path,
                  final long revision,
                  final EditorCallKind callKind,
                  final String copyFromPath,
                  final String propertyName,
                  final SVNPropertyValue propertyValue )
    {
      this.file = file;
      this.path = path;
      this.revision = revision;
      this.callKind = callKind;
      this.copyFromPath = copyFromPath;
      this.propertyName = propertyName;
      this.propertyValue = propertyValue;
    }

    /**
     * Replays a queued call. A directory property change is replayed without a path, so it applies
     * to the directory most recently opened or added in the wrapped editor; replay order must match
     * queue order.
     */
    public void call( final IGsEditor editor ) throws IOException, SVNException, GsException
    {
      switch ( callKind )
      {
        case OPEN:
        {
          if ( file )
          {
            editor.openFile( path, revision );
          }
          else
          {
            editor.openDir( path, revision );
          }
          break;
        }
        case ADD:
        {
          if ( file )
          {
            editor.addFile( path, copyFromPath, revision );
          }
          else
          {
            editor.addDir( path, copyFromPath, revision );
          }
          break;
        }
        case CHANGE_PROPERTY:
        {
          if ( file )
          {
            editor.changeFileProperty( path, propertyName, propertyValue );
          }
          else
          {
            editor.changeDirProperty( propertyName, propertyValue );
          }
          break;
        }
      }
    }
  }

  private final IGsEditor editor;
  /**
   * Pending calls in arrival order; performAccess replays and clears the queue, and removeAccess
   * trims it from the end.
   */
  private final LinkedList<Entry> delayedAccessCalls;
  /**
   * When true, plain directory adds are forwarded at once and directory property changes are never
   * deferred, so only opens are queued.
   */
  private final boolean allowEmptyDirectoriesCreation;
  /**
   * Paths given to deleteEntry; a directory re-added at such a path keeps its property changes
   * deferred whatever the property name.
   */
  private final Set<String> deletedPaths;
  @Nullable
  private GsRepositoryLayout layout;
  @Nullable
  private GsInitParameters initParameters;

  public GsDelayedAccessEditor( @NotNull final IGsEditor editor, final boolean allowEmptyDirectoriesCreation )
  {
    this.editor = editor;
    this.delayedAccessCalls = new LinkedList<Entry>();
    this.allowEmptyDirectoriesCreation = allowEmptyDirectoriesCreation;
    this.deletedPaths = new HashSet<String>();
  }

  public void setRepositoryLayout( @Nullable final GsRepositoryLayout layout )
  {
    this.layout = layout;
  }

  public void setInitParameters( @Nullable final GsInitParameters initParameters )
  {
    this.initParameters = initParameters;
  }

  @Override
  public void addBranch( @NotNull final GsBranchBinding branchBinding, @Nullable final String copyFromPath, final long copyFromRevision ) throws SVNException, GsException, IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void openBranch( @NotNull final GsBranchBinding branchBinding, final long revision ) throws SVNException, GsException, IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void closeBranch() throws SVNException, GsException, IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void deleteBranch( @NotNull final GsBranchBinding branchBinding ) throws SVNException, GsException, IOException
  {
    throw new UnsupportedOperationException();
  }

  @Override
  public void targetRevision( final long revision ) throws SVNException, GsException, IOException
  {
    editor.targetRevision( revision );
  }

  @Override
  public void openRoot( final long revision ) throws SVNException, GsException, IOException
  {
    // The root is opened at once, not queued; by the root's closeDir the queue is empty, so that
    // close is forwarded too.
    editor.openRoot( revision );
  }

  public void deleteEntry( @NotNull final String path, final long revision ) throws SVNException, GsException, IOException
  {
    // Pending opens are replayed first so the delete lands inside the right directory; the path is
    // kept for changeDirProperty.
    performAccess();
    deletedPaths.add( path );
    editor.deleteEntry( path, revision );
  }

  @Override
  public void absentDir( @NotNull final String path ) throws SVNException, GsException, IOException
  {
    performAccess();
    editor.absentDir( path );
  }

  @Override
  public void absentFile( @NotNull final String path ) throws SVNException, GsException, IOException
  {
    performAccess();
    editor.absentFile( path );
  }

  public void addDir( @NotNull final String path, @Nullable final String copyFromPath, final long copyFromRevision ) throws SVNException, GsException, IOException
  {
    // Copies and branch roots always reach the wrapped editor; only plain adds are deferred.
    if ( !allowEmptyDirectoriesCreation && ( copyFromPath == null && !isBranch( path ) ) )
    {
      // delay the addition; it is dropped on closeDir() unless some content access follows
      delayedAccessCalls.add( new Entry( false, path, copyFromRevision, EditorCallKind.ADD, copyFromPath, null, null ) );
    }
    else
    {
      performAccess();
      editor.addDir( path, copyFromPath, copyFromRevision );
    }
  }

  @Override
  public void openDir( @NotNull final String path, final long revision ) throws SVNException, GsException, IOException
  {
    // Opens are always queued and reach the wrapped editor only if a later call inside them forces
    // a replay.
    delayedAccessCalls.add( new Entry( false, path, revision, EditorCallKind.OPEN, null, null, null ) );
  }

  public void changeDirProperty( @NotNull final String name, final SVNPropertyValue value ) throws SVNException, GsException, IOException
  {
    // Deferred only when the innermost queued node was added and either its path was deleted
    // earlier or GsPropertiesManager does not process the property. Example: after addDir "a", an
    // unprocessed property stays queued with the add, and closeDir drops both if nothing else
    // follows.
    if ( !allowEmptyDirectoriesCreation && isAdded() && initParameters != null && ( deletedPaths.contains( delayedAccessCalls.getLast().path ) || !GsPropertiesManager.isProcessed( name, createInitParametersWithoutOtherPropertiesSupport( initParameters ) ) ) )
    {
      // isAdded found an ADD, so getLast is non-null; it is that add or a property entry copying
      // its path.
      delayedAccessCalls.add( new Entry( false, delayedAccessCalls.getLast().path, -1, EditorCallKind.CHANGE_PROPERTY, null, name, value ) );
    }
    else
    {
      performAccess();
      editor.changeDirProperty( name, value );
    }
  }

  public void closeDir() throws SVNException, GsException, IOException
  {
    // A non-empty queue means this directory's open or add is still queued, so it is discarded
    // together with its pending property changes.
    if ( delayedAccessCalls.size() > 0 )
    {
      removeAccess();
    }
    else
    {
      editor.closeDir();
    }
  }

  public void addFile( @NotNull final String path, @Nullable final String copyFromPath, final long copyFromRevision ) throws SVNException, GsException, IOException
  {
    performAccess();
    // Adding a file always counts as content, so the enclosing queued directories are replayed
    // first.
    editor.addFile( path, copyFromPath, copyFromRevision );
  }

  public void openFile( @NotNull final String path, final long revision ) throws SVNException, GsException, IOException
  {
    delayedAccessCalls.add( new Entry( true, path, revision, EditorCallKind.OPEN, null, null, null ) );
  }

  public void changeFileProperty( @NotNull final String path, @NotNull final String propertyName, final SVNPropertyValue propertyValue ) throws SVNException, GsException, IOException
  {
    // Forces the queued opens, including this file's own openFile, to be replayed first.
    performAccess();
    editor.changeFileProperty( path, propertyName, propertyValue );
  }

  public void closeFile( @NotNull final String path, @Nullable final String textChecksum ) throws SVNException, GsException, IOException
  {
    // As in closeDir, a file whose open is still queued was never touched, so its open and close
    // are both dropped.
    if ( delayedAccessCalls.size() > 0 )
    {
      removeAccess();
    }
    else
    {
      editor.closeFile( path, textChecksum );
    }
  }

  @Override
  public SVNCommitInfo closeEdit() throws SVNException, GsException, IOException
  {
    return editor.closeEdit();
  }

  @Override
  public void abortEdit() throws SVNException, GsException, IOException
  {
    performAccess();
    editor.abortEdit();
  }

  @Override
  public void applyTextDelta( @NotNull final String path, final String baseChecksum ) throws SVNException, GsException, IOException
  {
    performAccess();
    editor.applyTextDelta( path, baseChecksum );
  }

  @Override
  public OutputStream textDeltaChunk( @NotNull final String path, @NotNull final SVNDiffWindow diffWindow ) throws SVNException, GsException, IOException
  {
    performAccess();
    return editor.textDeltaChunk( path, diffWindow );
  }

  @Override
  public void textDeltaEnd( @NotNull final String path ) throws SVNException, GsException, IOException
  {
    performAccess();
    editor.textDeltaEnd( path );
  }

  @Override
  public void dispose() throws GsException
  {
    editor.dispose();
  }

  private void performAccess() throws IOException, SVNException, GsException
  {
    // Replays outermost first so each open or add precedes the calls inside it; clearing happens
    // only after every call returns, so an exception leaves the whole queue in place, already
    // replayed entries included.
    for ( final Entry entry : delayedAccessCalls )
    {
      entry.call( editor );
    }
    delayedAccessCalls.clear();
  }

  private void removeAccess()
  {
    // Pops property entries and then the nearest OPEN or ADD, which is everything recorded for the
    // node being closed; property entries are queued only after an ADD, so such an entry exists.
    Entry removedEntry;
    do
    {
      removedEntry = delayedAccessCalls.removeLast();
    }
    while ( removedEntry.callKind != EditorCallKind.OPEN && removedEntry.callKind != EditorCallKind.ADD );
  }


  private boolean isBranch( final String path )
  {
    return layout != null && layout.bindingBySvnBranch( path ) != null;
  }

  private boolean isAdded()
  {
    // Scans from the tail past property entries and reports whether the innermost queued node was
    // added rather than opened; an empty queue gives false.
    for ( int i = delayedAccessCalls.size() - 1; i >= 0; i-- )
    {
      final Entry delayedAccessCall = delayedAccessCalls.get( i );
      if ( delayedAccessCall.callKind == EditorCallKind.OPEN )
      {
        return false;
      }
      if ( delayedAccessCall.callKind == EditorCallKind.ADD )
      {
        return true;
      }
    }

    return false;
  }

  @NotNull
  private GsInitParameters createInitParametersWithoutOtherPropertiesSupport( @NotNull final GsInitParameters initParameters )
  {
    // Copies the first four flags and passes false as the last, so isProcessed judges the name
    // with that option off.
    return new GsInitParameters(
      initParameters.isProcessExternals(),
      initParameters.isProcessIgnores(),
      initParameters.isProcessEols(),
      initParameters.isProcessTags(),
      false );
  }
}
