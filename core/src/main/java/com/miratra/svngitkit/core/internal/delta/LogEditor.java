/*
 * Distributes one stream of tree-edit events over a list of revision entries, one per change
 * record added through addEntry. Each entry has its own editor context and directory editor.
 * currentPath tracks the position below the location set by begin, visitDir or visitFile.
 * indexOfPath maps a path to the newest entry whose change log names it or its closest logged
 * ancestor. Path events go to that entry and the entries added after it, while earlier entries are
 * parked with a skip counter that the matching leave call undoes. finishEdit then commits the
 * taking-part entries in order, each on top of the previous result.
 */
package com.miratra.svngitkit.core.internal.delta;

import com.miratra.svngitkit.core.error.CodedGitKitException;
import com.miratra.svngitkit.core.error.ErrorCode;
import com.miratra.svngitkit.core.error.GitKitException;
import com.miratra.svngitkit.core.internal.AttributesSpec;
import com.miratra.svngitkit.core.internal.Assertions;
import com.miratra.svngitkit.core.internal.BranchMapping;
import com.miratra.svngitkit.core.internal.ChangeContext;
import com.miratra.svngitkit.core.internal.DiagnosticLog;
import com.miratra.svngitkit.core.internal.ExternalsSpec;
import com.miratra.svngitkit.core.internal.LogPath;
import com.miratra.svngitkit.core.internal.LogPaths;
import com.miratra.svngitkit.core.internal.ModulesSpec;
import com.miratra.svngitkit.core.internal.PathUtil;
import com.miratra.svngitkit.core.internal.RepositoryContext;
import com.miratra.svngitkit.core.internal.filter.FilterSpec;
import com.miratra.svngitkit.core.internal.property.DeltaPipeline;
import com.miratra.svngitkit.core.remote.BranchBinding;
import com.miratra.svngitkit.core.remote.NodeProperties;
import com.miratra.svngitkit.core.remote.ObjectDatabase;
import com.miratra.svngitkit.core.remote.PropertyBag;
import com.miratra.svngitkit.core.remote.TreeRef;

import java.io.InputStream;
import java.util.ArrayList;

import lombok.SneakyThrows;
import org.eclipse.jgit.lib.ObjectId;
import org.tmatesoft.svn.core.SVNPropertyValue;

public class LogEditor extends EmptyEditor implements EditorContext
{
    final RepositoryContext target;
    final BranchMapping context;
    final IgnoreMatcher settings;
    final boolean streaming;
    final boolean strictMode;
    final boolean noCache;
    final boolean checkEol;
    final boolean forceOverwrite;
    final boolean useLfs;
    final String basePath;
    final ObjectDatabase objectDb;

    /**
     * Kept in the order entries were added. findLogEntry scans it from the end, so a later entry
     * wins when several log the same path, and indexOfRevision returns the first position holding
     * a revision number.
     */
    private final ArrayList<RevisionEntry> entries;
    /**
     * Path relative to currentLocation's path. It is "" at the location root; enter calls append a
     * segment and leave calls pop one.
     */
    private String currentPath;
    /**
     * Set only by setStrict. When true, finishEdit runs every non-skipped entry even if its change
     * log does not touch currentLocation.
     */
    private boolean enabled;
    /**
     * Set by begin, visitDir and visitFile. indexOfPath dereferences it for relative lookups
     * whenever there are two or more entries, so one of those calls must come before any path
     * event.
     */
    private BranchBinding currentLocation;
    /**
     * Read only inside the RevisionEntry constructor, so it reaches entries added after
     * setFilterSpec and no earlier ones.
     */
    FilterSpec observer;

    public LogEditor( RepositoryContext target, BranchMapping context, IgnoreMatcher settings, boolean streaming, boolean strictMode, boolean noCache, boolean checkEol, boolean forceOverwrite, boolean useLfs, String basePath, ObjectDatabase objectDb )
    {
        this.target = target;
        this.context = context;
        this.streaming = streaming;
        this.strictMode = strictMode;
        this.noCache = noCache;
        this.checkEol = checkEol;
        this.forceOverwrite = forceOverwrite;
        this.useLfs = useLfs;
        this.basePath = basePath;
        this.objectDb = objectDb;
        this.entries = new ArrayList<RevisionEntry>();
        this.currentPath = "";
        this.settings = settings;
        this.enabled = false;
    }

    @Override
    public void enterDir( String node, boolean directory, boolean clean )
    {
        // In the unclean case every entry takes part. An entry that is already skipped gets one
        // more skip level instead of the call, so the unskip in leaveDir brings it back to its
        // earlier depth.
        currentPath = PathUtil.append( currentPath, node );
        if ( !clean )
        {
            for ( RevisionEntry entry : entries )
            {

                if ( entry.isSkipped() )
                {
                    entry.skip();
                }
                else
                {
                    entry.getEditor().enterDir( node, directory, clean );
                }
            }
        }
        else
        {
            // For a clean directory, only the entry that logged this path and the later entries
            // see it. For example, with entries r10, r11 and r12 and the path logged in r11, the
            // index is 1, r10 is skipped, and r11 and r12 get enterDir.
            int matchingIndex = indexOfPath( currentPath, true );
            if ( matchingIndex == -1 )
            {
                matchingIndex = 0;
            }
            for ( int i = 0; i < entries.size(); i++ )
            {
                RevisionEntry entry = entries.get( i );
                // Entries that are already skipped also get another level here, so every entry
                // receives exactly one skip or one forwarded call, and each is matched by
                // leaveDir.
                if ( entry.isSkipped() || i < matchingIndex )
                {
                    entry.skip();
                    continue;
                }
            }

            for ( int i = matchingIndex; i < entries.size(); i++ )
            {
                RevisionEntry entry = entries.get( i );
                if ( !entry.isSkipped() )
                {
                    entry.getEditor().enterDir( node, directory, clean );
                }
            }
        }
    }

    @Override
    public void leaveDir()
    {
        // Each entry either unskips, which balances the skip given on entry, or receives leaveDir.
        // An entry that was skipped on entry therefore never sees either call on its own editor.
        currentPath = PathUtil.getParent( currentPath );
        for ( RevisionEntry entry : entries )
        {
            if ( entry.isSkipped() )
            {
                entry.unskip();
            }
            else
            {
                entry.getEditor().leaveDir();
            }
        }
    }

    @Override
    public void enterFile( String node, boolean directory, boolean clean )
    {
        // Files always take the selective path that enterDir uses for clean directories: entries
        // before the matched index are skipped until leaveFile.
        currentPath = PathUtil.append( currentPath, node );

        int matchingIndex = indexOfPath( currentPath, true );
        if ( matchingIndex == -1 )
        {
            matchingIndex = 0;
        }
        for ( int i = 0; i < entries.size(); i++ )
        {
            RevisionEntry entry = entries.get( i );
            if ( entry.isSkipped() || i < matchingIndex )
            {
                entry.skip();
                continue;
            }
        }
        for ( int i = matchingIndex; i < entries.size(); i++ )
        {
            RevisionEntry entry = entries.get( i );
            if ( !entry.isSkipped() )
            {
                entry.getEditor().enterFile( node, directory, clean );
            }
        }
    }


    @Override
    public void leaveFile()
    {
        currentPath = PathUtil.getParent( currentPath );
        for ( RevisionEntry entry : entries )
        {
            if ( entry.isSkipped() )
            {
                entry.unskip();
            }
            else
            {
                entry.getEditor().leaveFile();
            }
        }
    }


    @Override
    public void deleteEntry( String currentPath )
    {
        // The entry is looked up by its full path under the current directory, but each editor
        // receives the name as given, relative to the directory it has open.
        int matchingIndex = indexOfPath( PathUtil.append( this.currentPath, currentPath ), true );
        for ( int i = matchingIndex; i < entries.size(); i++ )
        {
            RevisionEntry entry = entries.get( i );
            if ( !entry.isSkipped() )
            {
                entry.getEditor().deleteEntry( currentPath );
            }
        }
    }

    @Override
    public void setContent( TreeRef treeRef )
    {
        for ( RevisionEntry entry : entries )
        {
            if ( entry.isSkipped() )
            {
                continue;
            }
            entry.getEditor().setContent( treeRef );
        }
    }

    @Override
    public void applyContent( PropertyBag propertyBag )
    {
        // Unlike setContent, this does not check skip state. Every entry from the matched one
        // onward gets the bag's content.
        int matchingIndex = indexOfPath( currentPath, true );
        for ( int i = matchingIndex; i < entries.size(); i++ )
        {
            ( entries.get( i ) ).getEditor().setContent( propertyBag.getContent() );
        }
    }


    @Override
    public TreeRef getContent()
    {
        // Content is read from the matched entry only, which is the earliest entry taking part in
        // this path.
        int matchingIndex = indexOfPath( currentPath, true );
        if ( matchingIndex == -1 )
        {
            return null;
        }
        TreeRef result = entries.get( matchingIndex ).getEditor().getContent();
        return result;
    }

    @Override
    public void clearContent()
    {
        for ( RevisionEntry entry : entries )
        {
            if ( entry.isSkipped() )
            {
                continue;
            }
            entry.getEditor().clearContent();
        }
    }

    @Override
    public void writeBytes( byte[] buffer, int offset, int length )
    {
        int matchingIndex = indexOfPath( currentPath, true );
        // The bytes are stored once through the repository context, and the resulting reference is
        // shared by every entry from the matched index onward, so the data is never written once
        // per revision.
        TreeRef treeRef = target.insertBytes( buffer, offset, length );
        for ( int i = matchingIndex; i < entries.size(); i++ )
        {
            ( entries.get( i ) ).getEditor().setContent( treeRef );
        }
    }

    @Override
    public void writeStream( InputStream inputStream, long length )
    {
        int matchingIndex = indexOfPath( currentPath, true );
        // The stream can be read only once, so it is consumed a single time here and the one
        // reference is handed to each entry from the matched index.
        TreeRef treeRef = target.insertStream( inputStream, length );
        for ( int i = matchingIndex; i < entries.size(); i++ )
        {
            ( entries.get( i ) ).getEditor().setContent( treeRef );
        }
    }

    @Override
    public void setExecutable( boolean value )
    {
        for ( RevisionEntry entry : entries )
        {
            if ( entry.isSkipped() )
            {
                continue;
            }
            entry.getEditor().setExecutable( value );
        }
    }

    @Override
    public boolean isAtRoot()
    {
        return currentPath.length() == 0;
    }

    @Override
    public boolean hasChanges()
    {
        // Requires at least one entry. The answer comes from the first non-skipped entry alone,
        // and it is false when all entries are skipped.
        Assertions.check( entries.size() > 0 );
        for ( RevisionEntry entry : entries )
        {
            if ( entry.isSkipped() )
            {
                continue;
            }
            return entry.getEditor().hasChanges();
        }
        return false;
    }

    @Override
    public void changeProperty( boolean directory, String changedPath, String propertyName, String propertyValue ) throws GitKitException
    {
        // The path is looked up as given, relative to the location. Only the single matched entry
        // records the change, not the later ones.
        int matchingIndex = indexOfPath( changedPath, true );
        if ( matchingIndex == -1 )
        {
            throw new GitKitException( "Cannot find log record for property changing operation" );
        }
        RevisionEntry entry = entries.get( matchingIndex );
        entry.getEditor().changeProperty( directory, changedPath, propertyName, propertyValue );
    }

    @Override
    public void begin( BranchBinding location, long revision, String root, long entryRevision )
    {
        // The revision argument is not passed on. Each entry's editor is started with that entry's
        // own revision number.
        currentLocation = location;
        for ( RevisionEntry entry : entries )
        {
            ( entry ).getEditor().begin( location, entry.getRevisionNumber(), root, entryRevision );
        }
    }

    @Override
    @SneakyThrows
    public void applyDirProperty( String path, SVNPropertyValue value )
    {
        // Unsupported properties are dropped before the lookup, so they can never raise the lookup
        // error. SneakyThrows lets the checked GitKitException escape without a throws clause.
        if ( !DeltaPipeline.isSupportedProperty( path ) )
        {
            return;
        }
        int matchingIndex = indexOfPath( currentPath, true );
        if ( matchingIndex == -1 )
        {
            throw new GitKitException( "Cannot find log record for property changing operation" );
        }
        for ( int i = matchingIndex; i < entries.size(); i++ )
        {
            ( entries.get( i ) ).getEditor().applyDirProperty( path, value );
        }
    }

    @Override
    @SneakyThrows
    public void applyFileProperty( String root, SVNPropertyValue value )
    {
        if ( !DeltaPipeline.isSupportedProperty( root ) )
        {
            return;
        }
        int matchingIndex = indexOfPath( currentPath, true );
        if ( matchingIndex == -1 )
        {
            throw new GitKitException( "Cannot find log record for property changing operation" );
        }
        for ( int i = matchingIndex; i < entries.size(); i++ )
        {
            ( entries.get( i ) ).getEditor().applyFileProperty( root, value );
        }
    }

    @Override
    public void setUnfiltered( boolean revision )
    {
        // The flag is set through setStrict, which also updates enabled for finishEdit.
        throw new UnsupportedOperationException();
    }

    @Override
    public void flush()
    {
        // Flushes every entry, including skipped ones.
        for ( RevisionEntry entry : entries )
        {
            entry.getEditor().flush();
        }
    }

    @Override
    public void commit()
    {
        int matchingIndex = indexOfPath( currentPath, true );
        for ( int i = matchingIndex; i < entries.size(); i++ )
        {
            ( entries.get( i ) ).getEditor().commit();
        }
    }

    @Override
    public CommitResult getCommitResult()
    {
        int matchingIndex = indexOfPath( currentPath, true );
        CommitResult commitResult = entries.get( matchingIndex ).getEditor().getCommitResult();
        return commitResult;
    }

    @Override
    public void visitDir( BranchBinding location, long revision )
    {
        // Starting a directory visit reactivates every entry, undoing any deactivation left by an
        // earlier visitFile.
        currentLocation = location;
        for ( RevisionEntry entry : entries )
        {
            entry.setActive( true );
            entry.getDirEditor().visitDir( location, revision );
        }
    }

    @Override
    public void visitFile( BranchBinding location, String file, long revision )
    {
        currentLocation = location;
        // Resolves "" joined to the location path, so the entry that logged the location itself,
        // or its closest logged ancestor, is chosen. All other entries become inactive and
        // therefore count as skipped for later events.
        int rootIndex = indexOfPath( "", true );
        for ( RevisionEntry entry : entries )
        {
            entry.setActive( false );

        }
        RevisionEntry entry = entries.get( rootIndex );
        entry.setActive( true );
        entry.getDirEditor().visitFile( location, file, revision );
    }

    @Override
    public void finishEdit()
    {
        // each processed revision is committed on top of the result of the previous one
        TreeRef parent = null;
        for ( RevisionEntry entry : entries )
        {
            if ( !entry.isSkipped() && ( enabled || matchesChange( currentLocation, entry ) ) )
            {
                DirEditor dirEditor = entry.getDirEditor();
                // The override lasts only for this one finishEdit call. Restoring the entry's own
                // source afterwards keeps later edits of the same entry unaffected.
                ParentSource originalParent = dirEditor.getParentSource();
                if ( parent != null )
                {
                    ObjectId commitId = TreeRef.toObjectId( parent );
                    dirEditor.setParentSource( new ParentOverride( this, commitId ) );
                }
                dirEditor.finishEdit();
                if ( parent != null )
                {
                    dirEditor.setParentSource( originalParent );
                }
                TreeRef subTree = dirEditor.getResult();
                if ( subTree != null )
                {
                    parent = subTree;
                }
            }
        }
    }

    @Override
    public void visitRoot( BranchBinding location )
    {
        // The location path is looked up as an absolute path, and only the matched entry's
        // directory editor is told about the root.
        int rootIndex = indexOfPath( location.getPath(), false );
        entries.get( rootIndex ).getDirEditor().visitRoot( location );
    }

    @Override
    public void changeDirProperty( String name, SVNPropertyValue value )
    {
        // Sent to every entry regardless of skip or active state.
        for ( RevisionEntry entry : entries )
        {
            entry.getDirEditor().changeDirProperty( name, value );
        }
    }

    /**
     * An empty location path matches every entry. Otherwise an entry matches when one of its
     * logged paths lies inside the location, or when the location lies inside a logged path whose
     * entry affects children. For example, with location "trunk/lib", a logged "trunk/lib/a.c"
     * matches, and a logged "trunk" matches only if it affects children.
     */
    private boolean matchesChange( BranchBinding location, RevisionEntry entry )
    {
        String root = location.getPath();
        if ( root.length() == 0 )
        {
            return true;
        }
        LogPaths changes = entry.getRecord().getLogPaths();
        for ( String logPath : changes.getPaths() )
        {
            if ( PathUtil.isInside( logPath, root, false ) || ( PathUtil.isInside( root, logPath, true ) && changes.getEntry( logPath ).affectsChildren() ) )
            {
                return true;
            }
        }
        return false;
    }

    /**
     * With a single entry it returns 0 without reading currentLocation. Otherwise the path is made
     * absolute and looked up in the change logs, newest entry first. If the exact path is not
     * logged, its parents are tried from nearest upward; the loop stops at "", so the root itself
     * is never looked up. An empty path maps to entry 0.
     */
    @SneakyThrows
    private int indexOfPath( String changedPath, boolean relative )
    {
        if ( entries.size() == 1 )
        {
            return 0;
        }
        if ( relative )
        {
            String root = currentLocation.getPath();
            changedPath = PathUtil.append( root, changedPath );
        }
        if ( changedPath.length() == 0 )
        {
            return 0;
        }
        LogPath logEntry = findLogEntry( changedPath );
        if ( logEntry == null )
        {
            // fall back to the closest parent path that has a log record
            String parents = PathUtil.getParent( changedPath );
            do
            {
                logEntry = findLogEntry( parents );
                if ( logEntry != null )
                {
                    break;
                }
                parents = PathUtil.getParent( parents );
            }
            while ( parents.length() > 0 );
        }
        if ( logEntry == null )
        {
            // Before failing, every entry's change log is written to the diagnostic log, newest
            // first, as its action, path and any copy source, so the unmatched path can be
            // compared with what was logged.
            DiagnosticLog log = Assertions.getLog();
            log.writeLine( "Cannot find path " + changedPath + " among log entries:" );
            for ( int i = entries.size() - 1; i >= 0; i-- )
            {
                RevisionEntry revisionEntry = entries.get( i );
                ChangeContext revision = revisionEntry.getRecord();
                log.writeLine( "r" + revision.getRevision() );
                LogPaths paths = revision.getLogPaths();
                for ( String logPath : paths.getPaths() )
                {
                    LogPath logPathEntry = paths.getEntry( logPath );
                    StringBuilder logEntry1 = new StringBuilder();
                    logEntry1.append( logPathEntry.getAction() ).append( ' ' ).append( logPath );
                    if ( logPathEntry.isCopy() )
                    {
                        logEntry1.append( " from " ).append( logPathEntry.getCopyPath() ).append( ':' ).append( logPathEntry.getCopyRevision() );
                    }
                    log.writeLine( logEntry1.toString() );
                }
                log.writeLine( "======" );
            }
            throw new CodedGitKitException( ErrorCode.MAYBE_ISSUE4129, "Cannot find " + changedPath + " among log entries" );
        }
        return indexOfRevision( logEntry );
    }


    /**
     * Returns the first entry whose revision equals the log entry's revision. A log entry always
     * comes from one of these entries, so reaching the throw means two lists disagree.
     */
    private int indexOfRevision( LogPath logEntry )
    {
        for ( int i = 0; i < entries.size(); i++ )
        {
            if ( entries.get( i ).getRevisionNumber() == logEntry.getRevision() )
            {
                return i;
            }
        }
        throw new InternalError( "Change with revision " + logEntry.getRevision() + " is not present among the revisions" );
    }

    /**
     * Scans from the newest entry added back to the oldest and returns null only when no entry
     * logs exactly this path.
     */
    private LogPath findLogEntry( String changedPath )
    {
        for ( int i = entries.size() - 1; i >= 0; i-- )
        {
            RevisionEntry revisionEntry = entries.get( i );
            LogPath logEntry = revisionEntry.getRecord().getLogPaths().getEntry( changedPath );
            if ( logEntry != null )
            {
                return logEntry;
            }
        }
        return null;
    }


    public void clearEntries()
    {
        this.entries.clear();
    }

    /**
     * The new entry copies the current settings and filter spec when it is built. Setters called
     * before this point through this editor's forwarding methods do not reach it, so those setters
     * are called after all entries are added.
     */
    public void addEntry( ChangeContext context )
    {
        RevisionEntry entry = new RevisionEntry( this, context );
        this.entries.add( entry );
    }

    public int getEntryCount()
    {
        return this.entries.size();
    }


    /**
     * Revision numbers in the order the entries were added.
     */
    public long[] getRevisions()
    {
        long[] revisions = new long[entries.size()];
        for ( int i = 0; i < entries.size(); i++ )
        {
            revisions[i] = entries.get( i ).getRevisionNumber();
        }
        return revisions;
    }

    @Override
    public void setFilterSpec( FilterSpec treeBuilder )
    {
        this.observer = treeBuilder;
    }

    /**
     * Also sets enabled, which widens finishEdit to every non-skipped entry.
     */
    public void setStrict( boolean value )
    {
        enabled = value;
        for ( RevisionEntry entry : entries )
        {
            entry.getEditor().setUnfiltered( value );
        }
    }

    /**
     * This and the following setters forward only to entries that already exist.
     */
    public void setNodeProperties( NodeProperties nodeProperties )
    {
        for ( RevisionEntry entry : entries )
        {
            entry.getDirEditor().setNodeProperties( nodeProperties );
        }
    }

    public void setExternals( ExternalsSpec externalsManager )
    {
        for ( RevisionEntry entry : entries )
        {
            entry.getDirEditor().setExternals( externalsManager );
        }
    }

    public void setChangeFilter( ChangeFilter changeFilter )
    {
        for ( RevisionEntry entry : entries )
        {
            entry.getDirEditor().setChangeFilter( changeFilter );
        }
    }

    public void setModules( ModulesSpec modulesManager )
    {
        for ( RevisionEntry entry : entries )
        {
            entry.getDirEditor().setModules( modulesManager );
        }
    }

    public void setAttributes( AttributesSpec attributes )
    {
        for ( RevisionEntry entry : entries )
        {
            entry.getDirEditor().setAttributes( attributes );
        }
    }

}
