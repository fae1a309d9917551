/*
 * Computes the svn:mergeinfo change that a merge commit should carry when it is pushed to
 * Subversion. getMergeInfoUpdate starts from the mergeinfo already set on the natural ancestor's
 * branch at its pushed revision. For each merge ancestor it adds both that ancestor's own
 * mergeinfo and its whole history expressed as mergeinfo, then removes what the natural ancestor's
 * history covers. Properties are read through a fresh repository session from the remote, and
 * history through an SVNDiffClient16; both take authentication from the optional provider. Every
 * non-skipped ancestor must already carry pushed commit info, while skipped ancestors contribute
 * nothing.
 */
package org.tmatesoft.translator.push.scheduler;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsMergeInfo;
import com.miratra.svngitkit.core.internal.GsMergeInfoUpdate;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.util.List;
import java.util.Map;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNDirEntryHandler;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNMergeRangeList;
import org.tmatesoft.svn.core.SVNProperties;
import org.tmatesoft.svn.core.SVNProperty;
import org.tmatesoft.svn.core.auth.ISVNAuthenticationManager;
import org.tmatesoft.svn.core.internal.wc16.SVNDiffClient16;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.push.GsPushedCommitInfo;
import org.tmatesoft.translator.push.IGsCommitGraphNode;
import org.tmatesoft.translator.push.generator.GsCommitGraphTailNode;
import org.tmatesoft.translator.repository.auth.TsAuthenticationManagerProvider;

public class GsCommitGraphMergeInfoUpdateProvider {
    private final GsSvnRemote remote;
    private final TsAuthenticationManagerProvider authenticationManagerProvider;

    public GsCommitGraphMergeInfoUpdateProvider(@NotNull GsSvnRemote remote, TsAuthenticationManagerProvider authenticationManagerProvider) {
        this.remote = remote;
        this.authenticationManagerProvider = authenticationManagerProvider;
    }

    @Nullable
    public GsMergeInfoUpdate getMergeInfoUpdate(@NotNull GsCommitGraphTailNode tail) throws GsException {
        // There is no merge info for non-merge commit
        if (tail.getParentsCount() <= 1) {
            return null;
        }

        // A merge tail must have a natural ancestor
        IGsCommitGraphNode naturalAncestor = GsAssert.assertNotNull(tail.getNaturalAncestor());

        // The starting value is kept separately from mergeInfo so the final comparison can tell
        // whether anything changed.
        GsMergeInfo existingMergeInfo = getExistingMergeInfo(naturalAncestor);
        GsMergeInfo mergeInfo = existingMergeInfo;

        // Merge ancestors are folded in list order. A skipped ancestor adds nothing from either
        // source.
        List<IGsCommitGraphNode> mergeAncestors = tail.getMergeAncestors();
        for (IGsCommitGraphNode mergeAncestor : mergeAncestors) {
            mergeInfo = combineWithAdditionalMergeInfoForMergeAncestor(mergeInfo, mergeAncestor);
        }

        // Example: the natural ancestor sits on trunk and a merge ancestor sits on a branch copied
        // from trunk. That branch's history also lists the trunk ranges it came from, and this
        // step drops whatever the natural ancestor's own history already covers.
        mergeInfo = excludeNaturalHistory(mergeInfo, naturalAncestor);
        // Returns null when the result equals the starting mergeinfo, including when both are
        // null, so no property change is produced.
        return CompareUtils.areEqual(existingMergeInfo, mergeInfo) ? null : new GsMergeInfoUpdate(mergeInfo);
    }

    @Nullable
    private GsMergeInfo getExistingMergeInfo(@NotNull IGsCommitGraphNode node) throws GsException {
        // A skipped node yields null without contacting the repository. Any other node must have
        // pushed commit info, or the assertion fails.
        if (node.isSkipped()) {
            return null;
        }

        GsPushedCommitInfo pushedCommitInfo = GsAssert.assertNotNull(node.getPushedCommitInfo());

        GsBranchBinding branchBinding = pushedCommitInfo.getBranchBinding();
        long revision = pushedCommitInfo.getRevision();

        return getExistingMergeInfo(branchBinding.getSvnBranch(), revision);
    }

    @Nullable
    private GsMergeInfo combineWithAdditionalMergeInfoForMergeAncestor(@Nullable GsMergeInfo mergeInfo, @NotNull IGsCommitGraphNode mergeAncestor) throws GsException {
        // Simple case: ancestor has merge info set - combine it with overall merge info
        GsMergeInfo existingMergeInfoForAncestor = getExistingMergeInfo(mergeAncestor);
        mergeInfo = GsMergeInfo.combine(mergeInfo, existingMergeInfoForAncestor);

        // Harder case: resolve missing merge info from all commits eligible to merge both from natural and merge ancestors
        GsMergeInfo eligibleMergeInfoForAncestor = getHistoryAsMergeInfo(mergeAncestor);
        mergeInfo = GsMergeInfo.combine(mergeInfo, eligibleMergeInfoForAncestor);

        return mergeInfo;
    }

    @Nullable
    private GsMergeInfo getHistoryAsMergeInfo(@NotNull IGsCommitGraphNode ancestor) throws GsException {
        if (ancestor.isSkipped()) {
            return null;
        }

        GsSvnUrl baseUrl = getUrl();
        GsPushedCommitInfo mergePushedCommitInfo = GsAssert.assertNotNull(ancestor.getPushedCommitInfo());
        long revision = mergePushedCommitInfo.getRevision();
        String branchPath = mergePushedCommitInfo.getBranchBinding().getSvnBranch();
        GsSvnUrl branchUrl = baseUrl.appendPath(branchPath);

        return getHistoryAsMergeInfo(revision, branchUrl);
    }

    private GsMergeInfo getHistoryAsMergeInfo(long revision, GsSvnUrl branchUrl) throws GsException {
        // When no provider is configured, a null authentication manager is passed.
        SVNDiffClient16 diffClient = new SVNDiffClient16(getAuthenticationManager(), null);
        try {
            // The pushed revision serves as both peg and youngest bound, and -1 is passed as the
            // oldest bound. The resulting path-to-ranges map is wrapped as GsMergeInfo.
            Map<String, SVNMergeRangeList> historyAsMergeInfo = diffClient.getHistoryAsMergeInfo(branchUrl.url(), null, SVNRevision.create(revision), revision, -1, null, null);
            return new GsMergeInfo(historyAsMergeInfo);
        } catch (SVNException e) {
            throw GsException.wrap(e);
        }
    }

    @Nullable
    private GsMergeInfo excludeNaturalHistory(@Nullable GsMergeInfo mergeInfo, @NotNull IGsCommitGraphNode naturalAncestor) throws GsException {
        if (mergeInfo == null) {
            return null;
        }

        GsMergeInfo naturalMergeIfo = getHistoryAsMergeInfo(naturalAncestor);
        return mergeInfo.remove(naturalMergeIfo);
    }

    @Nullable
    private GsMergeInfo getExistingMergeInfo(@NotNull String svnBranch, long revision) throws GsException {
        SVNProperties svnProperties = new SVNProperties();
        SVNRepository svnRepository = null;
        try {
            svnRepository = createSvnRepository();

            // With a null entry handler, this call is used only to collect the branch directory's
            // properties at that revision into svnProperties.
            svnRepository.getDir(svnBranch, revision, svnProperties, (ISVNDirEntryHandler) null);

            String mergeInfoPropertyValueString = svnProperties.getStringValue(SVNProperty.MERGE_INFO);
            // Only the svn:mergeinfo value is used; any other properties fetched are ignored.
            return GsMergeInfo.fromPropertyValue(mergeInfoPropertyValueString);
        } catch (SVNException e) {
            throw GsException.wrap(e);
        } finally {
            // Each call opens its own session, so it is closed here even when the read fails.
            if (svnRepository != null) {
                svnRepository.closeSession();
            }
        }
    }

    @NotNull
    private SVNRepository createSvnRepository() throws GsException {
        SVNRepository svnRepository = remote.createNewSvnRepository();
        configureAuthenticationManager(svnRepository);
        return svnRepository;
    }

    private void configureAuthenticationManager(SVNRepository svnRepository) {
        // Without a provider, the repository keeps whatever authentication the remote gave it.
        if (authenticationManagerProvider == null) {
            return;
        }
        ISVNAuthenticationManager authenticationManager = getAuthenticationManager();
        svnRepository.setAuthenticationManager(authenticationManager);
    }

    private ISVNAuthenticationManager getAuthenticationManager() {
        if (authenticationManagerProvider == null) {
            return null;
        }
        // Switches the provider back to its default user every time a manager is handed out, for
        // both repository sessions and diff clients.
        authenticationManagerProvider.setCurrentUserToDefault();
        return authenticationManagerProvider.getAuthenticationManager();
    }

    @NotNull
    private GsSvnUrl getUrl() {
       return remote.getUrl();
    }
}
