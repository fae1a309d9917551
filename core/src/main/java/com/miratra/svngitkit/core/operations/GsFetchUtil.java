/*
 * Static helpers that scan Subversion history. getLastModifiedRevision walks log entries through
 * GsSvnLogEntries, keeps the revision of the last entry whose changed paths touch the repository
 * layout, and passes every entry to handleLayoutChangeInLogEntry so that a handler hears about
 * copies out of layout branches. getSvnRepositoryCorruptionRevision builds the project's expected
 * history from the repository root's log and merges it against the project's own log. It returns
 * the first revision found in only one of the two, or -1 when they agree. The remote overload
 * moves the shared SVNRepository to the root and restores its location afterwards.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsChange;
import com.miratra.svngitkit.core.internal.GsChangeSet;
import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRepositoryPool;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.internal.log.GsSvnLogEntries;
import com.miratra.svngitkit.core.internal.log.IGsPostponableIterator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;

public class GsFetchUtil
{
	/**
	 * Runs the same full scan as getLastModifiedRevision without a handler, and is true when at
	 * least one entry in the range touches the layout.
	 */
	public static boolean hasModificationsWithinLayout( @NotNull GsSvnRepositoryPool repositoryPool, @NotNull GsSvnUrl url, long pegRevision, long startRevision, long endRevision, @Nullable GsSvnUrl repositoryRoot, long minimalRevision, long latestRevision, @NotNull GsRepositoryLayout layout ) throws GsException
	{
		return getLastModifiedRevision( repositoryPool, url, pegRevision, startRevision, endRevision, repositoryRoot, minimalRevision, latestRevision, layout, null ) != -1;
	}

	/**
	 * Each log entry is checked with hasChangesWithinLayout. The matching revision overwrites the
	 * result, so the last match in iteration order wins, and -1 is returned when nothing matches.
	 */
	public static long getLastModifiedRevision( @NotNull GsSvnRepositoryPool repositoryPool, @NotNull GsSvnUrl url, long pegRevision, long startRevision, long endRevision, @Nullable GsSvnUrl repositoryRoot, long minimalRevision, long latestRevision, @NotNull GsRepositoryLayout layout, @Nullable IGsLayoutChangeHandler layoutChangeHandler ) throws GsException
	{
		long lastModifiedRevision = -1;
		final GsSvnLogEntries svnLogEntries;
		try
		{
			svnLogEntries = new GsSvnLogEntries(repositoryPool, startRevision, endRevision, GsSvnPegUrl.createRevision(url, pegRevision), url, "fake-uuid", getUrlPrefix(repositoryPool, repositoryRoot, url), minimalRevision, latestRevision, IGsAuthorMapping.DEFAULT, true);
		}
		catch( SVNException e )
		{
			throw GsException.wrap(e);
		}
		final IGsPostponableIterator<GsLogEntry> iterator = svnLogEntries.iterator();
		while( iterator.hasNext() )
		{
			final GsLogEntry logEntry = iterator.next();
			if( hasChangesWithinLayout( logEntry, layout ) )
				lastModifiedRevision = logEntry.getRevision();
			// Runs for every entry, not only matching ones, so branch copies are reported even
			// from revisions that leave the layout untouched.
			handleLayoutChangeInLogEntry(layout, logEntry, layoutChangeHandler);
		}
		return lastModifiedRevision;
	}

	public static long getSvnRepositoryCorruptionRevision( @NotNull GsSvnRemote remote, long pegRevision ) throws GsException
	{
		final SVNRepository svnRepository = remote.createOrReuseSvnRepository();
		try
		{
			// The two-argument-URL overload calls svnRepository.setLocation with the repository
			// root, so this shared connection is left pointing at the root until the finally
			// block.
			return getSvnRepositoryCorruptionRevision( svnRepository, remote.getUrl().url(), pegRevision, remote.getRepositoryRoot().url() );
		}
		finally
		{
			try
			{
				// Moves the reused repository back to the remote URL, so later users of
				// createOrReuseSvnRepository see the location they expect; this runs even when the
				// comparison throws.
				svnRepository.setLocation( remote.getUrl().url(), false );
			}
			catch( SVNException e )
			{
				throw GsException.wrap( e );
			}
		}
	}

	public static long getSvnRepositoryCorruptionRevision( @NotNull SVNRepository svnRepository, @NotNull SVNURL url, long pegRevision, @Nullable SVNURL repositoryRoot ) throws GsException
	{
		try
		{
			if( repositoryRoot == null )
			{
				// When the root is not given it is asked from the server; the boolean true lets
				// SVNKit contact the repository to find it.
				repositoryRoot = svnRepository.getRepositoryRoot( true );
			}

			/*
			 * In case of the root SVN repository corruption is impossible because without the root there is no repository itself.
			 */
			if( repositoryRoot.equals( url ) )
			{
				return -1;
			}

			final String projectPath = GsPathUtil.getRelativePath( GsSvnUrl.createInstance( repositoryRoot ), GsSvnUrl.createInstance( url ) );

			// A peg that is not a valid revision number, such as -1, is replaced by the head
			// revision.
			if( !SVNRevision.isValidRevisionNumber( pegRevision ) )
			{
				pegRevision = svnRepository.getLatestRevision();
			}

			// This is the project's own history from revision 0 to peg, with changed paths
			// discovered and node history followed strictly. Because the range ascends, the first
			// entry is the earliest project revision.
			Collection projectLogEntries = svnRepository.log(new String[] {""}, null, 0, pegRevision, true, true);
			final SVNLogEntry firstProjectLogEntry = (SVNLogEntry)projectLogEntries.iterator().next();

			svnRepository.setLocation( repositoryRoot, false );
			// The root log starts at the project's first revision, since earlier root revisions
			// cannot belong to the project.
			final Collection rootLogEntries = svnRepository.log(new String[] {""}, null, firstProjectLogEntry.getRevision(), pegRevision, true, true);
			Collection expectedProjectLogEntries = new ArrayList(projectLogEntries.size());

			for( final Object o : rootLogEntries )
			{
				final SVNLogEntry logEntry = (SVNLogEntry)o;
				@SuppressWarnings( { "unchecked" } ) final Map<String, SVNLogEntryPath> changedPaths = logEntry.getChangedPaths();
				// Root entries with no changed paths are skipped, just as project entries without
				// paths are filtered below, so the two lists stay comparable.
				if( changedPaths.size() == 0 )
					continue;
				for( final Map.Entry<String, SVNLogEntryPath> entry : changedPaths.entrySet() )
				{
					String path = entry.getKey();
					final SVNLogEntryPath logEntryPath = entry.getValue();

					// Log paths are root-absolute with a leading '/', while projectPath is
					// relative, so the slash is removed before comparing.
					if( path.startsWith( "/" ) )
					{
						path = path.substring( 1 );
					}

					if( path.equals( projectPath ) )
					{
						expectedProjectLogEntries.add( logEntry );
						break;
					}
					else if( GsPathUtil.isAncestor( projectPath, path, true ) )
					{
						// For a path related to the project through this first ancestry test, only
						// an add, replace or modify carrying a copy source counts. A delete
						// discards every entry collected so far, so the expected history restarts
						// after it. The first related changed path decides the entry, which is why
						// each branch breaks.
						if( ( logEntryPath.getType() == 'A' || logEntryPath.getType() == 'R' || logEntryPath.getType() == 'M' ) && logEntryPath.getCopyPath() != null )
						{
							expectedProjectLogEntries.add( logEntry );
						}
						else if( logEntryPath.getType() == 'D' )
						{
							expectedProjectLogEntries.clear();
						}
						break;
					}
					else if( GsPathUtil.isAncestor( path, projectPath, true ) )
					{
						// The opposite ancestry relation counts the entry whatever its change
						// type.
						expectedProjectLogEntries.add( logEntry );
						break;
					}
				}
			}

			{
				// Skip project log entries without changed paths
				final Collection filteredProjectLogEntries = new ArrayList();
				for(Object o : projectLogEntries)
				{
					final SVNLogEntry logEntry = (SVNLogEntry)o;
					if(logEntry.getChangedPaths().size() != 0)
					{
						filteredProjectLogEntries.add(logEntry);
					}
				}
				projectLogEntries = filteredProjectLogEntries;
			}

			// Merges the two ascending revision lists in step. Only a side whose head equalled the
			// minimum last round is advanced; the other keeps its head. A revision that appears on
			// one side only is returned at once.
			boolean projectActual = true;
			boolean expectedProjectActual = true;
			long projectRevision = -1;
			long expectedProjectRevision = -1;
			final Iterator projectLogEntriesIterator = projectLogEntries.iterator();
			final Iterator expectedProjectLogEntriesIterator = expectedProjectLogEntries.iterator();
			boolean projectHasNext = false;
			boolean expectedProjectHasNext = false;
			SVNLogEntry projectLogEntry = null;
			SVNLogEntry expectedProjectLogEntry = null;
			long minimalRevision;

			while( true )
			{
				if( projectActual )
				{
					projectHasNext = projectLogEntriesIterator.hasNext();
					if( projectHasNext )
					{
						projectLogEntry = (SVNLogEntry)projectLogEntriesIterator.next();
					}
				}
				if( expectedProjectActual )
				{
					expectedProjectHasNext = expectedProjectLogEntriesIterator.hasNext();
					if( expectedProjectHasNext )
					{
						expectedProjectLogEntry = (SVNLogEntry)expectedProjectLogEntriesIterator.next();
					}
				}
				if( !projectHasNext && !expectedProjectHasNext )
				{
					break;
				}

				if( projectHasNext )
				{
					projectRevision = projectLogEntry.getRevision();
				}
				else
				{
					projectRevision = -1;
				}
				if( expectedProjectHasNext )
				{
					expectedProjectRevision = expectedProjectLogEntry.getRevision();
				}
				else
				{
					expectedProjectRevision = -1;
				}

				// An exhausted side reads as -1 and is ignored when choosing the minimum.
				if( projectRevision == -1 )
				{
					minimalRevision = expectedProjectRevision;
				}
				else if( expectedProjectRevision == -1 )
				{
					minimalRevision = projectRevision;
				}
				else
				{
					minimalRevision = Math.min( projectRevision, expectedProjectRevision );
				}

				// If both heads hold the same revision, both flags stay true and both advance. For
				// example, with project [5, 8, 12] and expected [5, 8, 10, 12], rounds 5 and 8
				// match, then the minimum 10 is only on the expected side, so 10 is returned. When
				// one side runs out, the other side's next revision is returned.
				projectActual = minimalRevision == projectRevision;
				expectedProjectActual = minimalRevision == expectedProjectRevision;

				if( projectActual && !expectedProjectActual )
				{
					return minimalRevision;
				}
				else if( !projectActual && expectedProjectActual )
				{
					return minimalRevision;
				}
			}
			// Reached only when both lists end together after matching every revision.
			return -1;
		}
		catch( SVNException e )
		{
			throw GsException.wrap( e );
		}
	}

	/**
	 * Returns url's path relative to the root, asking the server for the root when none is given;
	 * GsSvnLogEntries receives this as its prefix.
	 */
	private static String getUrlPrefix( @NotNull GsSvnRepositoryPool repositoryPool, @Nullable GsSvnUrl repositoryRoot, @NotNull GsSvnUrl url ) throws GsException
	{
		final SVNRepository svnRepository = repositoryPool.createRepository(url, true);

		if (repositoryRoot == null)
		{
			try
			{
				repositoryRoot = GsSvnUrl.createInstance(svnRepository.getRepositoryRoot(true));
			}
			catch (SVNException e)
			{
				throw GsException.wrap(e);
			}
		}
		return getPrefix( repositoryRoot, url );
	}

	private static String getPrefix( GsSvnUrl repositoryRoot, GsSvnUrl url ) throws GsFormatException
	{
		return GsPathUtil.getRelativePath( repositoryRoot, url );
	}

	/**
	 * A path counts if the layout binds it directly, or if the layout reports that some ancestor
	 * of the path may match. The first such path returns true; an entry with no changed paths
	 * returns false.
	 */
	public static boolean hasChangesWithinLayout( GsLogEntry logEntry, GsRepositoryLayout layout )
	{
		GsChangeSet changes = logEntry.getChanges();
		Set<String> changedPaths = changes.getChangedPaths();

		for( String changedPath : changedPaths )
		{
			GsAssert.getLogger().trace( "Checking path \"" + changedPath + "\" for changes within layout" );
			if( layout.bindingBySvnPath( changedPath ) != null )
			{
				GsAssert.getLogger().trace( "It is inside the layout" );
				return true;
			}
			GsAssert.getLogger().trace( "It is not inside the layout" );

			GsAssert.getLogger().trace( "Checking path \"" + changedPath + "\" for changes related to the layout" );
			if( layout.anyAncestorMaybeMatches( changedPath, false ) )
			{
				GsAssert.getLogger().trace( "The changes are related" );
				return true;
			}
			GsAssert.getLogger().trace( "The changes are unrelated" );
		}

		return false;
	}

	/**
	 * Does nothing without a handler. Otherwise it reports every changed path whose copy source,
	 * as given by getCopyFromPathEvenDisabled, is a layout branch while the path itself is not
	 * one. It passes the new path and this revision, then the source path and the source revision.
	 */
	protected static void handleLayoutChangeInLogEntry( @NotNull GsRepositoryLayout layout, @NotNull GsLogEntry logEntry, @Nullable IGsLayoutChangeHandler layoutChangeHandler ) throws GsException
	{
		if( layoutChangeHandler == null )
		{
			return;
		}
		GsChangeSet changes = logEntry.getChanges();
		Set<String> changedPaths = changes.getChangedPaths();

		for( String changedPath : changedPaths )
		{
			GsChange change = changes.getChange( changedPath );
			String copyFromPathEvenDisabled = change.getCopyFromPathEvenDisabled();
			if( copyFromPathEvenDisabled != null && layout.bindingBySvnBranch( copyFromPathEvenDisabled ) != null && layout.bindingBySvnBranch( changedPath ) == null )
			{
				layoutChangeHandler.handleBranchCopy(changedPath, logEntry.getRevision(), copyFromPathEvenDisabled, change.getCopyFromRevision());
			}
		}
	}
}
