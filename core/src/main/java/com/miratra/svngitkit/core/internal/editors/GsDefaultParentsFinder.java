/*
 * Chooses the Git parent commits for a revision replayed from SVN. openBranch keeps a parent by
 * name unless the branch path was added or replaced in the log entry. addBranch and openBranch
 * both look for a parent by copy source. When the root directory receives a string svn:mergeinfo
 * value and a single parent exists, each merge source is mapped to a candidate commit on a bound
 * branch, and the candidates are filtered in three passes before the survivors go to
 * parentsByMerge. changeDirProperty stores the single parent in parentId, which excludeReachable
 * reads, so that call order must hold.
 */
package com.miratra.svngitkit.core.internal.editors;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsBranchBindingRemoteConfig;
import com.miratra.svngitkit.core.internal.GsChange;
import com.miratra.svngitkit.core.internal.GsChangeSet;
import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryUtils;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.IGsRevisionCommitMatcher;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.revwalk.RevCommit;
import org.eclipse.jgit.revwalk.RevSort;
import org.eclipse.jgit.revwalk.RevWalk;
import org.eclipse.jgit.revwalk.filter.RevFilter;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRange;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNPropertyValue;
import org.tmatesoft.svn.core.internal.util.SVNMergeInfoUtil;

public class GsDefaultParentsFinder extends GsAbstractParentsFinder
{
  /**
   * Single parent found when svn:mergeinfo arrived; excludeReachable dereferences it, so it must
   * be set before findParentsByMerge runs.
   */
  private GsObjectId parentId;
  /**
   * Prefix that merge-info source paths must carry after a leading slash to belong to this remote;
   * when empty, every path is taken as is.
   */
  private final String urlPrefix;

  public GsDefaultParentsFinder( final IGsTreeState tree,
                                 final GsRepository repository,
                                 final GsSvnRemote remote,
                                 final String urlPrefix )
  {
    super( tree, repository, remote );
    this.urlPrefix = urlPrefix;
  }

  @Override
  public void addBranch( @NotNull final GsBranchBinding branchBinding, @Nullable final String copyFromPath, final long copyFromRevision ) throws SVNException, GsException, IOException
  {
    clear();

    // A newly added branch has no same-named predecessor, so only the copy source can give it a
    // parent.
    parentByName = null;
    parentByCopyFrom = findParentByCopyFrom( logEntry, branchBinding );
  }

  @Override
  public void openBranch( @NotNull final GsBranchBinding branchBinding, final long revision ) throws SVNException, GsException, IOException
  {
    clear();

    // A branch path added or replaced in this log entry starts new history, so its previous
    // same-named state is not a parent.
    final boolean hasParentByName = hasParentByName( logEntry, branchBinding );
    parentByName = hasParentByName ? findParentByName( branchBinding ) : null;
    parentByCopyFrom = findParentByCopyFrom( logEntry, branchBinding );
  }

  @Override
  public void changeDirProperty( @NotNull final String name, final SVNPropertyValue value ) throws SVNException, GsException, IOException
  {
    // Only merge info on the branch root is used; subdirectory merge info, null values (as for a
    // removed property) and non-string values are ignored.
    if ( tree.isRoot() && value != null && value.isString() && "svn:mergeinfo".equals( name ) )
    {
      parentId = getSingleParent();
      // When getSingleParent returns null, no merge parents are added.
      if ( parentId == null )
      {
        return;
      }

      final String stringValue = value.getString();
      findParentsByMerge( stringValue, repository, remote );
    }
  }


  protected void findParentsByMerge( final String propertyValue, final GsRepository repository, final GsSvnRemote remote ) throws GsException, IOException
  {
    final Map<?, ?> mergeInfo;
    try
    {
      // Parses the property text into a map from source path to SVNMergeRangeList, the types
      // processMerge casts to.
      mergeInfo = SVNMergeInfoUtil.parseMergeInfo( new StringBuffer( propertyValue ), null );
    }
    catch ( final SVNException e )
    {
      // Merge info that cannot be parsed is ignored rather than failing the revision, and no merge
      // parents are added.
      return;
    }

    // Read again here, and a null result also ends the search.
    final GsObjectId parentCommitId = getSingleParent();
    if ( parentCommitId == null )
    {
      return;
    }

    // The three passes below share one RevWalk, which the finally block disposes even when a pass
    // throws.
    final RevWalk revWalk = new RevWalk( repository.getGitRepository() );
    try
    {
      final RevCommit parentRevCommit = GsRepositoryUtils.parseCommitSafe( revWalk, parentCommitId.toObjectId() );

      final Map<GsObjectId, List<GsObjectId>> bottomCommitIds = new HashMap<GsObjectId, List<GsObjectId>>();
      final Map<GsObjectId, List<GsObjectId>> topCommitIds = new HashMap<GsObjectId, List<GsObjectId>>();
      final Set<GsObjectId> mergeInfoCommits = new HashSet<GsObjectId>();
      // Yields at most one candidate per merge source path: the commit for the highest merged
      // revision. mergeInfoCommits collects every commit in any merged range for the coverage
      // check below.
      List<RevCommit> parentsCandidates = prepareParentsCandidates( repository, remote, mergeInfo, revWalk, bottomCommitIds, topCommitIds, mergeInfoCommits );

      // exclude all parents reachable from other parents
      List<RevCommit> parentsCandidatesFiltered = new ArrayList<RevCommit>();
      // Topological walk that starts from every candidate with parentId's history marked
      // uninteresting; candidates already in the single parent's history are never emitted and so
      // are dropped.
      excludeReachable( revWalk, parentsCandidates, parentsCandidatesFiltered );
      parentsCandidates = parentsCandidatesFiltered;

      // keep only parents whose commits up to the merge base with the natural history are all covered by the merge info
      parentsCandidatesFiltered = new ArrayList<RevCommit>();

      // The first commit of a candidate's history found here is treated as its merge base with
      // this branch.
      final List<RevCommit> naturalHistory = GsRepositoryUtils.getHistory( repository, parentRevCommit );
      for ( final RevCommit parentCandidate : parentsCandidates )
      {
        final List<RevCommit> parentHistory = GsRepositoryUtils.getHistory( repository, parentCandidate );
        boolean mergeBaseFound = false;
        boolean cherryPickCheckPassed = true;
        // Example: the candidate's history, in getHistory order, is C5, C4, C3, and C3 is in the
        // natural history. C5 and C4 must both be in mergeInfoCommits; otherwise only part of that
        // line was merged and the candidate is rejected. If no commit meets the natural history,
        // every commit must be covered.
        for ( final RevCommit parentHistoryCommit : parentHistory )
        {
          for ( final RevCommit naturalHistoryCommit : naturalHistory )
          {
            // This nested id comparison costs the candidate history length times the natural
            // history length for each candidate.
            if ( parentHistoryCommit.getId().equals( naturalHistoryCommit.getId() ) )
            {
              mergeBaseFound = true;
              break;
            }
          }
          if ( mergeBaseFound )
          {
            break;
          }
          if ( !mergeInfoCommits.contains( GsObjectId.fromObjectId( parentHistoryCommit ) ) )
          {
            cherryPickCheckPassed = false;
            break;
          }
        }

        if ( cherryPickCheckPassed )
        {
          parentsCandidatesFiltered.add( parentCandidate );
        }
      }

      parentsCandidates = parentsCandidatesFiltered;

      // exclude parents reachable from the same individual branches
      parentsCandidatesFiltered = new ArrayList<RevCommit>();
      // Drops any candidate reachable from another remaining candidate, so only the tips of
      // independent lines become merge parents.
      excludeFromTheSameBranches( revWalk, parentsCandidates, parentsCandidatesFiltered );

      for ( final RevCommit revCommit : parentsCandidatesFiltered )
      {
        // Survivors are added to the inherited parentsByMerge in the order the earlier passes left
        // them.
        parentsByMerge.add( GsObjectId.fromObjectId( revCommit.toObjectId() ) );
      }
    }
    finally
    {
      revWalk.dispose();
    }
  }

  private boolean hasParentByName( final GsLogEntry logEntry, final GsBranchBinding branchBinding )
  {
    // Defaults to true when the branch path has no entry in the log entry's change set.
    boolean hasParentByName = true;
    final GsChangeSet changeSet = logEntry.getChanges();
    final GsChange change = changeSet.getChange( branchBinding.getSvnBranch() );
    if ( change != null )
    {
      hasParentByName = !change.isAdded() && !change.isReplaced();
    }
    return hasParentByName;
  }

  private void excludeFromTheSameBranches( final RevWalk revWalk, final List<RevCommit> parentsCandidates, final List<RevCommit> parentsCandidatesFiltered ) throws IOException, GsException
  {
    for ( final RevCommit parentCandidate : parentsCandidates )
    {
      // RevCommit.reset clears flags left by the earlier passes so these instances can start new
      // walks on the same RevWalk.
      parentCandidate.reset();
    }
    for ( final RevCommit parentCandidate1 : parentsCandidates )
    {
      boolean badParent = false;
      for ( final RevCommit parentCandidate2 : parentsCandidates )
      {
        // Equal commits are skipped so that a candidate does not exclude itself.
        if ( parentCandidate1.equals( parentCandidate2 ) )
        {
          continue;
        }
        // Each pair gets a fresh walk from candidate2, and candidate1 is dropped if the walk
        // reaches it. Example: A and a newer B on one branch; the walk from B reaches A, so only B
        // is kept.
        revWalk.reset();
        revWalk.markStart( parentCandidate2 );
        revWalk.setRevFilter( RevFilter.ALL );
        for ( final RevCommit reachable : revWalk )
        {
          if ( parentCandidate1.toObjectId().equals( reachable ) )
          {
            badParent = true;
            break;
          }
          revWalk.markUninteresting( revWalk.parseCommit( reachable ) );
        }
      }
      if ( badParent )
      {
        continue;
      }
      parentsCandidatesFiltered.add( parentCandidate1 );
    }
  }

  private void excludeReachable( final RevWalk revWalk, final List<RevCommit> parentsCandidates, final List<RevCommit> parentsCandidatesFiltered ) throws IOException
  {
    // Precondition: parentId is non-null, as changeDirProperty set it.
    revWalk.reset();
    revWalk.setRevFilter( RevFilter.ALL );
    revWalk.sort( RevSort.TOPO );
    for ( final RevCommit parentCandidate : parentsCandidates )
    {
      // Clears flags from earlier walks before the candidate is marked as a start.
      parentCandidate.reset();
      revWalk.markStart( parentCandidate );
    }
    revWalk.markUninteresting( revWalk.parseCommit( parentId.toObjectId() ) );
    for ( final RevCommit revCommit : revWalk )
    {
      revWalk.markUninteresting( revWalk.parseCommit( revCommit ) );
      // contains relies on RevCommit equality by object id, so the emitted instance matches the
      // listed candidate.
      if ( parentsCandidates.contains( revCommit ) )
      {
        parentsCandidatesFiltered.add( revCommit );
      }
    }
  }

  private List<RevCommit> prepareParentsCandidates( final GsRepository repository,
                                              final GsSvnRemote remote,
                                              final Map<?, ?> merges,
                                              final RevWalk revWalk,
                                              final Map<GsObjectId, List<GsObjectId>> bottomCommitIds,
                                              final Map<GsObjectId, List<GsObjectId>> topCommitIds,
                                              final Set<GsObjectId> mergeInfoCommits ) throws GsException
  {
    final List<RevCommit> parentsCandidates = new ArrayList<RevCommit>();
    // Each merge-info entry maps a source path to its range list; processMerge fills every output
    // list and map.
    for ( final Map.Entry<?, ?> merge : merges.entrySet() )
    {
      String path = (String)merge.getKey();
      final SVNMergeRangeList mergeRangeList = (SVNMergeRangeList)merge.getValue();
      processMerge( repository, remote, revWalk, bottomCommitIds, topCommitIds, parentsCandidates, path, mergeRangeList, mergeInfoCommits );
    }
    return parentsCandidates;
  }

  private void processMerge( final GsRepository repository,
                             final GsSvnRemote remote,
                             final RevWalk revWalk,
                             final Map<GsObjectId, List<GsObjectId>> bottomCommitIds,
                             final Map<GsObjectId, List<GsObjectId>> topCommitIds,
                             final List<RevCommit> parentsCandidates,
                             String path,
                             final SVNMergeRangeList mergeRangeList,
                             final Set<GsObjectId> mergeInfoCommits ) throws GsException
  {
    final List<GsObjectId> topCommitIdsForCandidate = new ArrayList<GsObjectId>();
    final List<GsObjectId> bottomCommitIdsForCandidate = new ArrayList<GsObjectId>();
    if ( urlPrefix.length() > 0 )
    {
      // Example with urlPrefix "repo": "/repo/trunk" passes and becomes "/trunk".
      // "/repository/trunk" fails because the character after the prefix is 's', not '/'.
      // "/other/trunk" fails the startsWith test.
      if ( !path.startsWith( "/" + urlPrefix ) || ( path.length() > urlPrefix.length() + 1 && !urlPrefix.endsWith( "/" ) && path.charAt( urlPrefix.length() + 1 ) != '/' ) )
      {
        // other repository - skip it
        return;
      }
      path = path.substring( urlPrefix.length() + 1 );
    }
    // The source URL is the remote's formal URL followed by the path; a source with no branch
    // bound in this remote gives no candidate.
    final GsBranchBindingRemoteConfig branchBindingRemoteConfig = repository.findByUrl( GsSvnUrl.parseURIEncoded( remote.getRemoteConfig().getFormalUrl().toString() + path ), remote.getRemoteConfig() );
    if ( branchBindingRemoteConfig == null )
    {
      return;// no branch bound to this url
    }
    final IGsRevisionCommitMatcher revisionCommitMatcher = remote.getRevisionCommitMatcher( branchBindingRemoteConfig.getBranch().getGitRef() );
    long tipRevision = -1;
    GsObjectId tipCommitId = null;
    for ( final SVNMergeRange mergeRange : mergeRangeList.getRanges() )
    {
      final long topRevision = mergeRange.getEndRevision();
      // An SVN merge range start is exclusive, so the first merged revision is start + 1; for
      // example, start 4 and end 8 cover revisions 5 to 8.
      final long bottomRevision = mergeRange.getStartRevision() + 1;
      final GsObjectId topCommitId = revisionCommitMatcher.getObjectIdBeforeRevision( topRevision, bottomRevision );
      final GsObjectId bottomCommitId = revisionCommitMatcher.getObjectIdAfterRevision( bottomRevision, topRevision );
      final List<GsObjectId> objectIds = revisionCommitMatcher.getObjectIdsForRange( bottomRevision, topRevision );
      // Commits of every range count for the coverage check, even a range that cannot supply a tip
      // below.
      mergeInfoCommits.addAll( objectIds );
      if ( topCommitId == null || bottomCommitId == null )
      {
        continue;
      }
      bottomCommitIdsForCandidate.add( bottomCommitId );
      topCommitIdsForCandidate.add( topCommitId );
      // The tip is the top commit of the valid range with the highest end revision; ranges ending
      // at 8 and 12 give the commit for 12.
      if ( tipRevision < topRevision )
      {
        tipRevision = topRevision;
        tipCommitId = topCommitId;
      }
    }

    // The value is still -1 only when every range lacked a top or bottom commit, or the list was
    // empty.
    if ( tipRevision == -1 )
    {
      return;// no valid ranges
    }
    // The commit is looked up through the shared revWalk, so the later passes compare and walk the
    // same instances.
    final RevCommit parentCandidate = revWalk.lookupCommit( tipCommitId.toObjectId() );

    // Lists are keyed by the candidate's id; if two paths yield the same tip, the later path's
    // lists replace the earlier ones.
    topCommitIds.put( GsObjectId.fromObjectId( parentCandidate ), topCommitIdsForCandidate );
    bottomCommitIds.put( GsObjectId.fromObjectId( parentCandidate ), bottomCommitIdsForCandidate );

    parentsCandidates.add( parentCandidate );
  }
}
