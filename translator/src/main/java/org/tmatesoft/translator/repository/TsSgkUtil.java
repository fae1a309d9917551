/*
 * Static helpers that compare an SVN remote's history with branch layouts, and that build an
 * editor which feeds one SVN revision through layered tree, file-content and commit editors. The
 * two layout scans walk log entries from the configured minimal revision, or from revision 1. For
 * revisions that may matter they call listExistingBranchesWithingLayout, a depth-first directory
 * walk that only descends where some binding pattern can still match.
 * getRevisionOfFirstBranchBindingsChange stops at the first revision where a given binding exists
 * or changes; getPathOfLayoutsEffectiveDifference stops at the first path where two layouts
 * disagree. On the fetch side, the public createFetchEditor resolves the default remote, and each
 * further overload adds one derived argument until the last one assembles the editors.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAdditionalConfig;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsChange;
import com.miratra.svngitkit.core.internal.GsChangeSet;
import com.miratra.svngitkit.core.internal.GsLogEntry;
import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.internal.GsRepository;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.internal.GsSvnCanceller;
import com.miratra.svngitkit.core.internal.GsSvnRemote;
import com.miratra.svngitkit.core.internal.GsSvnRemoteConfig;
import com.miratra.svngitkit.core.internal.IGsAtticReferenceNamingStrategy;
import com.miratra.svngitkit.core.internal.authormapping.IGsAuthorMapping;
import com.miratra.svngitkit.core.internal.autoprops.GsAutoProps;
import com.miratra.svngitkit.core.internal.editors.GsCommitEditor;
import com.miratra.svngitkit.core.internal.editors.GsFetchingCoordinator;
import com.miratra.svngitkit.core.internal.editors.GsFileContentsEditor;
import com.miratra.svngitkit.core.internal.editors.GsIteratorsBasedTreeState;
import com.miratra.svngitkit.core.internal.editors.GsPathFilter;
import com.miratra.svngitkit.core.internal.editors.GsSvnEditor;
import com.miratra.svngitkit.core.internal.editors.GsTreeContentsEditor;
import com.miratra.svngitkit.core.internal.editors.IGsEditor;
import com.miratra.svngitkit.core.internal.editors.IGsReferenceUpdater;
import com.miratra.svngitkit.core.internal.editors.IGsTreeState;
import com.miratra.svngitkit.core.internal.log.IGsPostponableIterable;
import com.miratra.svngitkit.core.internal.log.IGsPostponableIterator;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsFetchUtil;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsReceivedCounter;
import com.miratra.svngitkit.core.operations.GsSvnRemoteId;
import com.miratra.svngitkit.core.operations.GsSvnUrl;
import com.miratra.svngitkit.core.operations.IGsProgress;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.eclipse.jgit.lib.PersonIdent;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.internal.wc.SVNCancellableEditor;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.util.SVNDebugLog;
import org.tmatesoft.translator.util.TsException;

public class TsSgkUtil {

    /**
     * Reads the remote's minimal revision from the repository's additional config, keyed by the
     * remote id; the scans below start at 1 when this value is zero or below.
     */
    public static long getMinimalRevision(@NotNull GsRepository repository, @NotNull GsSvnRemote remote) throws GsException {
        GsAdditionalConfig config = repository.getAdditionalConfig();
        return config.getMinimalRevision(remote.getRemoteId());
    }

    /**
     * Returns the bindings of layout whose SVN branch directory exists at revision. A root that is
     * absent gives an empty set instead of an error; any other SVN failure, and a GsException from
     * opening the repository, is rethrown wrapped in TsException.
     */
    @NotNull
    public static Set<GsBranchBinding> listExistingBranchesWithingLayout(@NotNull GsSvnRemote remote, long revision,
                                                                         @NotNull GsRepositoryLayout layout)
            throws TsException {
        try {
            Set<GsBranchBinding> bindings = new HashSet<GsBranchBinding>();

            SVNRepository repository = remote.createOrReuseSvnRepository();

            // Work list of directories still to be listed; the walk starts at the root "" and ends
            // when the list is empty.
            LinkedList<String> paths = new LinkedList<String>();
            paths.add("");
            while (paths.size() > 0) {
                String path = paths.removeFirst();
                Collection<?> _entries = null;
                try {
                    // No properties are requested, and the explicit cast selects the Collection
                    // overload of getDir.
                    _entries = repository.getDir(path, revision, null, (Collection<?>) null);
                } catch (SVNException e) {
                    // Only FS_NOT_FOUND on the root is tolerated, which leaves _entries null so
                    // nothing is added; the same error on a nested path, or any other error, is
                    // rethrown.
                    if ("".equals(path) && e.getErrorMessage().getErrorCode() == SVNErrorCode.FS_NOT_FOUND) {
                        // root doesn't exist.
                    } else {
                        throw e;
                    }
                }

                // The root binding counts only when the root could be listed.
                if ("".equals(path) && _entries != null) {
                    GsBranchBinding binding = layout.bindingBySvnBranch("");
                    if (binding != null) {
                        bindings.add(binding);
                    }
                }

                if (_entries != null) {
                    for (Object _entry : _entries) {
                        SVNDirEntry entry = (SVNDirEntry) _entry;
                        // Files are ignored, since only directories are checked as branches or
                        // walked further.
                        if (entry.getKind() == SVNNodeKind.DIR) {
                            String name = entry.getName();
                            String newPath = GsPathUtil.concat(path, name);
                            // A directory is pushed only if some binding pattern could still match
                            // below it, and pushing to the front makes the walk depth first
                            // without entering unrelated parts of the tree.
                            if (shouldListPath(layout, newPath)) {
                                paths.addFirst(newPath);
                            }
                            // Each child directory is tested as a branch on its own, whether or
                            // not it is walked further; duplicate bindings collapse in the
                            // HashSet.
                            GsBranchBinding binding = layout.bindingBySvnBranch(newPath);
                            if (binding != null) {
                                bindings.add(binding);
                            }
                        }
                    }
                }
            }

            return bindings;
        } catch (GsException e) {
            throw TsException.wrap(e);
        } catch (SVNException e) {
            throw TsException.wrap(e);
        }
    }

    /**
     * Finds the first of the lines of history with indicated branchBindings yield the revision,
     * which corresponds to reference changes.
     */
    public static long getRevisionOfFirstBranchBindingsChange(@NotNull GsRepository repository,
                                                              @NotNull GsSvnRemote remote,
                                                              @NotNull Collection<GsBranchBinding> branchBindings)
            throws GsException, SVNException, TsException {
        // This layout holds only the requested bindings, so the layout checks below see no other
        // branch.
        GsRepositoryLayout artificialLayout = new GsRepositoryLayout(null, null, null,
                new ArrayList<GsBranchBinding>(branchBindings));
        boolean firstInThisRemote = true;

        long minimalRevision = getMinimalRevision(repository, remote);
        // A minimal revision of zero or below makes the scan begin at revision 1; the raw value is
        // still passed to the iterable below.
        long startRevision = minimalRevision <= 0 ? 1 : minimalRevision;

        IGsPostponableIterable<GsLogEntry> logEntryIterable = remote.createLogEntriesIterable(startRevision,
                remote.getLatestFetchedRevision(), minimalRevision, remote.getLatestRevision(),
                IGsAuthorMapping.DEFAULT, true);
        IGsPostponableIterator<GsLogEntry> iterator = logEntryIterable.iterator();
        while (iterator.hasNext()) {
            GsLogEntry entry = iterator.next();
            // The first entry always gets a full listing, because branches can already exist there
            // without appearing in its changed paths; the same entry then continues through the
            // checks below.
            if (firstInThisRemote) {
                Set<GsBranchBinding> existingBranches = listExistingBranchesWithingLayout(remote,
                        entry.getRevision(), artificialLayout);
                if (existingBranches.size() > 0) {
                    return entry.getRevision();
                }

                firstInThisRemote = false;
            }

            // Revisions that touch nothing within the layout are skipped without any listing.
            if (!GsFetchUtil.hasChangesWithinLayout(entry, artificialLayout)) {
                continue;
            }

            // A changed path that maps straight to a binding is enough, so the tree listing below
            // runs only when no changed path does.
            if (hasCertainBranchChange(entry, artificialLayout)) {
                return entry.getRevision();
            }

            // Changes within the layout that map to no binding can still leave a binding existing,
            // so the tree is listed to check.
            Set<GsBranchBinding> existingBranches = listExistingBranchesWithingLayout(remote,
                    entry.getRevision(), artificialLayout);
            if (existingBranches.size() > 0) {
                return entry.getRevision();
            }
        }

        // -1 means that no scanned revision had any of the bindings.
        return -1;
    }

    /**
     * Picks any path of {@code branchBindings1} which is not in {@code branchBindings2};
     * if there is none, picks any path of {@code branchBindings2} which is not in {@code branchBindings1}.
     */
    @Nullable
    private static String getDifference(@NotNull Set<GsBranchBinding> branchBindings1,
                                        @NotNull Set<GsBranchBinding> branchBindings2) {
        // Bindings are compared by SVN branch path alone.
        Set<String> paths1 = new HashSet<String>();
        Set<String> paths2 = new HashSet<String>();
        for (GsBranchBinding binding : branchBindings1) {
            paths1.add(binding.getSvnBranch());
        }
        for (GsBranchBinding binding : branchBindings2) {
            paths2.add(binding.getSvnBranch());
        }

        // A copy of paths1 is taken before paths1 shrinks, so the reverse difference below
        // subtracts the full original set. Example: {trunk} against {trunk, tags/x}: paths1
        // becomes empty, then paths2 minus {trunk} leaves tags/x, which is returned.
        Set<String> rightDiff = new HashSet<String>(paths1);
        paths1.removeAll(paths2);
        if (paths1.size() > 0) {
            return paths1.iterator().next();
        }

        paths2.removeAll(rightDiff);
        if (paths2.size() > 0) {
            return paths2.iterator().next();
        }

        // Both sets name exactly the same paths.
        return null;
    }

    /**
     * Goes through available revisions start from the earliest one.
     * For each revision it compares effective output of two layouts, while going through
     * all layout paths path.
     * The moment there is a difference detected, it's returned.
     * <p>
     * Layouts output are effectively equal if:
     * 1. For some revision the same set of layout paths have corresponded svn dirs within this revision
     * regardless of layout used.
     * 2. In the revisions corresponding the same set of revisions has svn changes corresponding.
     */
    public static String getPathOfLayoutsEffectiveDifference(@NotNull GsRepository repository,
                                                             @NotNull GsSvnRemote remote,
                                                             @NotNull GsRepositoryLayout layout1,
                                                             @NotNull GsRepositoryLayout layout2,
                                                             long[] revision)
            throws GsException, SVNException, TsException {
        // revision is an optional out parameter: when it is non-null, element 0 receives the
        // revision of the difference found; when null is returned it is left unchanged.
        boolean firstInThisRemote = true;

        long minimalRevision = getMinimalRevision(repository, remote);
        long startRevision = minimalRevision <= 0 ? 1 : minimalRevision;

        IGsPostponableIterable<GsLogEntry> logEntryIterable = remote.createLogEntriesIterable(startRevision,
                remote.getLatestFetchedRevision(), minimalRevision, remote.getLatestRevision(),
                IGsAuthorMapping.DEFAULT, true);
        IGsPostponableIterator<GsLogEntry> iterator = logEntryIterable.iterator();
        while (iterator.hasNext()) {
            GsLogEntry entry = iterator.next();
            // The first entry is compared by listing both trees and is then skipped with continue,
            // so its changed paths are not checked again.
            if (firstInThisRemote) {
                Set<GsBranchBinding> existingBranches1 = listExistingBranchesWithingLayout(remote,
                        entry.getRevision(), layout1);
                Set<GsBranchBinding> existingBranches2 = listExistingBranchesWithingLayout(remote,
                        entry.getRevision(), layout2);

                String diffPath = getDifference(existingBranches1, existingBranches2);
                if (diffPath != null) {
                    if (revision != null) {
                        revision[0] = entry.getRevision();
                    }
                    return diffPath;
                }

                firstInThisRemote = false;
                continue;
            }

            // Each layout is asked separately, so entries that concern only one of them are still
            // caught.
            boolean hasChangesWithinLayout1 = GsFetchUtil.hasChangesWithinLayout(entry, layout1);
            boolean hasChangesWithinLayout2 = GsFetchUtil.hasChangesWithinLayout(entry, layout2);
            // A revision outside both layouts cannot make them disagree.
            if (!hasChangesWithinLayout1 && !hasChangesWithinLayout2) {
                continue;
            }

            // When only one layout sees changes, both trees are listed; if they still agree, the
            // entry goes on to the changed-path checks below.
            if (hasChangesWithinLayout1 != hasChangesWithinLayout2) {
                Set<GsBranchBinding> existingBranches1 = listExistingBranchesWithingLayout(remote,
                        entry.getRevision(), layout1);
                Set<GsBranchBinding> existingBranches2 = listExistingBranchesWithingLayout(remote,
                        entry.getRevision(), layout2);

                String diffPath = getDifference(existingBranches1, existingBranches2);
                if (diffPath != null) {
                    if (revision != null) {
                        revision[0] = entry.getRevision();
                    }
                    return diffPath;
                }
            }

            GsChangeSet changes = entry.getChanges();
            Set<String> changedPaths = changes.getChangedPaths();
            boolean fullListingRequired = false;
            // One changed path for which either layout reports a possibly matching ancestor is
            // enough to require listing both trees.
            for (String path : changedPaths) {
                boolean contain1 = layout1.anyAncestorMaybeMatches(path, true);
                boolean contain2 = layout2.anyAncestorMaybeMatches(path, true);
                if (contain1 || contain2) {
                    fullListingRequired = true;
                    break;
                }
            }

            if (fullListingRequired) {
                Set<GsBranchBinding> existingBranches1 = listExistingBranchesWithingLayout(remote,
                        entry.getRevision(), layout1);
                Set<GsBranchBinding> existingBranches2 = listExistingBranchesWithingLayout(remote,
                        entry.getRevision(), layout2);

                String diffPath = getDifference(existingBranches1, existingBranches2);
                if (diffPath != null) {
                    if (revision != null) {
                        revision[0] = entry.getRevision();
                    }
                    return diffPath;
                }
                // A listing without a difference settles this entry, so the per-path check is
                // skipped.
                continue;
            }

            // no need for a full listing of this revision
            for (String path : changedPaths) {
                GsBranchBinding binding1 = layout1.bindingBySvnPath(path);
                GsBranchBinding binding2 = layout2.bindingBySvnPath(path);
                // By Java precedence this is (binding1 == null) != (binding2 == null): a path is
                // reported when exactly one layout maps it to a binding, while two different
                // non-null bindings do not count as a difference here.
                if (binding1 == null != (binding2 == null)) {
                    if (revision != null) {
                        revision[0] = entry.getRevision();
                    }
                    return path;
                }
            }

        }

        return null;
    }

    // whether something has changed within a certain branch
    private static boolean hasCertainBranchChange(@NotNull GsLogEntry entry, @NotNull GsRepositoryLayout layout) {
        // Returns true as soon as one changed path maps to a binding of layout; an empty change
        // set gives false.
        GsChangeSet changes = entry.getChanges();
        Set<String> changedPaths = changes.getChangedPaths();
        for (String path : changedPaths) {
            if (layout.bindingBySvnPath(path) != null) {
                return true;
            }
        }
        return false;
    }

    private static boolean shouldListPath(@NotNull GsRepositoryLayout layout,
                                          @NotNull String pathElement) {
        // True when any binding's pattern could still match below pathElement; a layout without
        // bindings lists nothing.
        List<GsBranchBinding> bindings = layout.getAllBindings();

        for (GsBranchBinding binding : bindings) {
            if (shouldListPath(binding, pathElement)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Checks, element by element, whether pathToList is a proper prefix of the binding's SVN
     * branch pattern.
     */
    private static boolean shouldListPath(@NotNull GsBranchBinding binding, String pathToList) {
        String pattern = binding.getSvnBranch();

        int depthPattern = GsPathUtil.getDepth(pattern);
        int toListDepth = GsPathUtil.getDepth(pathToList);
        // A path as deep as the pattern or deeper cannot lead to a further match. Example: a
        // pattern of depth 2 against a path of depth 2 returns false here at once.
        if (depthPattern <= toListDepth) {
            return false;
        }

        Iterable<String> toListElements = GsPathUtil.walkPathElements(pathToList);
        Iterable<String> patternElements = GsPathUtil.walkPathElements(pattern);

        Iterator<String> toListElementsIterator = toListElements.iterator();
        Iterator<String> patternElementsIterator = patternElements.iterator();

        // Only the first toListDepth elements of the pattern are compared. Example: pattern a/b/c
        // against path a/b compares a with a and b with b, then returns true if both match.
        for (int i = 0; i < toListDepth; ++i) {
            String patternElement = patternElementsIterator.next();
            String elementToCheck = toListElementsIterator.next();

            if (!GsPathUtil.patternsMatch(patternElement, elementToCheck)) {
                return false;
            }
        }

        return true;
    }


    // NEEDED FETCH METHODS


    public static ISVNEditor createFetchEditor(GsRepository repository,
                                               SVNLogEntry svnLogEntry,
                                               IGsReferenceUpdater referenceUpdater,
                                               final IGsAuthorMapping authorMapping)
            throws GsException {
        // The public entry point always uses the default remote's section of the repository
        // configuration.
        GsSvnRemoteId remoteId = GsSvnRemoteId.DEFAULT;
        GsSvnRemoteConfig remoteConfig = repository.getRepositoryConfiguration().getRemoteConfig(remoteId);
        // Without that section no remote can be created; the message names the missing remote id.
        if (remoteConfig == null) {
            throw new GsException("Cannot find remote section \"" + remoteId + "\"");
        }
        final GsSvnRemote remote = repository.createSvnRemote(remoteConfig);
        return createFetchEditor(repository, remote, svnLogEntry, referenceUpdater, authorMapping);
    }

    private static ISVNEditor createFetchEditor(GsRepository repository,
                                                GsSvnRemote remote,
                                                SVNLogEntry svnLogEntry,
                                                IGsReferenceUpdater referenceUpdater,
                                                IGsAuthorMapping authorMapping)
            throws GsException {
        // The remote's root URL and rewritten UUID are resolved here and passed to the next
        // overload.
        final SVNURL oldRoot = remote.getRepositoryRoot(true, true).url();
        return createFetchEditor(repository, remote, svnLogEntry, oldRoot, remote.getRewrittenUuid(true),
                referenceUpdater, authorMapping);
    }

    private static ISVNEditor createFetchEditor(GsRepository repository,
                                                GsSvnRemote remote,
                                                SVNLogEntry svnLogEntry,
                                                SVNURL oldRoot,
                                                String oldUuid,
                                                IGsReferenceUpdater referenceUpdater,
                                                IGsAuthorMapping authorMapping)
            throws GsException {

        // firstFetch is true when the remote's latest fetched revision is below 1; the remote's
        // URL prefix decides later which changed paths are kept.
        return createFetchEditor(repository, remote, svnLogEntry, remote.getUrlPrefix(),
                oldUuid, remote.getLatestFetchedRevision() < 1, referenceUpdater, authorMapping);
    }

    private static ISVNEditor createFetchEditor(GsRepository repository,
                                                GsSvnRemote remote,
                                                SVNLogEntry svnLogEntry,
                                                String urlPrefix,
                                                String oldUuid,
                                                boolean firstFetch,
                                                IGsReferenceUpdater referenceUpdater,
                                                IGsAuthorMapping authorMapping)
            throws GsException {
        final GsAdditionalConfig additionalConfig = repository.getAdditionalConfig();
        // load runs before the process flags are read, so the flags come from the configuration as
        // just loaded.
        additionalConfig.load();
        final boolean processIgnores = additionalConfig.isProcessIgnores();
        final boolean processExternals = additionalConfig.isProcessExternals();
        final boolean processEols = additionalConfig.isProcessEols();
        final boolean processTags = additionalConfig.isProcessTags();
        final boolean processOtherProperties = additionalConfig.isProcessOtherProperties();
        final GsAutoProps autoProps = GsAutoProps.ALL_NATIVE;
        final IGsProgress progress = IGsProgress.DUMMY;

        final GsSvnRemoteConfig remoteConfig = remote.getRemoteConfig();
        final GsRepositoryLayout layout = remoteConfig.getRepositoryLayout();
        // The coordinator gets its own receive counter, separate from the one given to the commit
        // editor.
        final GsFetchingCoordinator editorLayers = new GsFetchingCoordinator(
                remoteConfig.getRepositoryLayout(), progress, new GsReceivedCounter());
        IGsTreeState tree = new GsIteratorsBasedTreeState(repository, remote,
                processIgnores, processExternals, processEols, processOtherProperties);
        GsCommitEditor commitEditor = new GsCommitEditor(tree, repository, remote,
                false, urlPrefix, processTags, new GsReceivedCounter());

        tree.setAutoProps(autoProps);

        // SKIP_GIT_IGNORES and SKIP_GIT_SVN_EXT_SUBMODULES are added only when ignores and
        // externals are processed; SKIP_GIT_ATTRIBUTES is added in every case.
        if (processIgnores) {
            editorLayers.addPathFilter(GsPathFilter.SKIP_GIT_IGNORES);
        }

        if (processExternals) {
            editorLayers.addPathFilter(GsPathFilter.SKIP_GIT_SVN_EXT_SUBMODULES);
        }
        editorLayers.addPathFilter(GsPathFilter.SKIP_GIT_ATTRIBUTES);

        IGsEditor treeContentsEditor = new GsTreeContentsEditor(tree, repository, remote,
                processIgnores, processExternals, processEols, processOtherProperties);
        IGsEditor fileContentsEditor = new GsFileContentsEditor(tree, repository, remote,
                IGsProgress.DUMMY, new GsReceivedCounter(), processIgnores, processExternals, processEols, processOtherProperties);

        // The file-contents editor is added with addEditorInto and the other two with addEditor;
        // the tree and file editors share the same tree state with the commit editor.
        editorLayers.addEditor(treeContentsEditor);
        editorLayers.addEditorInto(fileContentsEditor);
        editorLayers.addEditor(commitEditor);

        // If the layout binds the root "" and that binding's Git ref already resolves, the
        // coordinator is told that the root exists locally; otherwise the flag is not touched.
        for (GsBranchBinding binding : layout.getAllBindings()) {
            if ("".equals(binding.getSvnBranch())) {
                GsObjectId objectId = repository.resolveRef(binding.fromSvnBranch("").getGitRef());
                if (objectId != null) {
                    editorLayers.setRootExistsLocally(true);
                }
            }
        }

        final GsSvnUrl metadataMessageUrl = remoteConfig.getFormalUrl();
        // A configured rewrite UUID takes precedence over the UUID passed in.
        final String metadataMessageUuid = remoteConfig.getRewriteUuid() != null ?
                remoteConfig.getRewriteUuid() : oldUuid;

        GsLogEntry logEntry = convertLogEntry(
                svnLogEntry, urlPrefix, metadataMessageUrl, metadataMessageUuid, authorMapping);

        // logEntry is null when svnLogEntry was null, and it is given to the commit editor as is.
        commitEditor.setFirstFetch(firstFetch);
        commitEditor.setLogEntry(logEntry);
        commitEditor.setAtticReferenceNamingStrategy(IGsAtticReferenceNamingStrategy.DEFAULT);
        commitEditor.setReferenceUpdater(referenceUpdater);
        final GsSvnEditor svnEditor = new GsSvnEditor(editorLayers);
        // Cancellation goes through a canceller built on the dummy progress, and SVNKit's default
        // debug log receives the editor's logging.
        return SVNCancellableEditor.newInstance(svnEditor, new GsSvnCanceller(progress), SVNDebugLog.getDefaultLog());
    }

    private static GsLogEntry convertLogEntry(SVNLogEntry svnLogEntry, String urlPrefix,
                                       GsSvnUrl metadataMessageUrl, String metadataMessageUuid,
                                       IGsAuthorMapping authorMapping)
            throws GsException {
        // A null log entry converts to null instead of failing.
        if (svnLogEntry == null) {
            return null;
        }
        final long revision = svnLogEntry.getRevision();
        final Map<?, ?> changedPaths = svnLogEntry.getChangedPaths();
        final String author = svnLogEntry.getAuthor();
        final Date date = svnLogEntry.getDate();
        final String message = svnLogEntry.getMessage();
        final GsChangeSet changeSet = new GsChangeSet();
        boolean hasCopyFromOutside = false;
        // Only changed paths within urlPrefix are kept, made relative to it. Example: with prefix
        // project, /project/trunk/a.txt becomes project/trunk/a.txt and then trunk/a.txt, while
        // /other/x is dropped.
        for (Object p : changedPaths.keySet()) {
            String path = (String)p;
            SVNLogEntryPath svnLogEntryPath = (SVNLogEntryPath) changedPaths.get(path);
            path = GsPathUtil.removeLeadingSlash(path);
            if (!GsPathUtil.isAncestor(path, urlPrefix, false)) {
                continue;
            }
            path = GsPathUtil.removePrefix(urlPrefix, path);
            String copyFromPath = svnLogEntryPath.getCopyPath();
            long copyFromRevision = svnLogEntryPath.getCopyRevision();

            boolean copyFromIsDisabled = false;
            // A copy source outside urlPrefix keeps its path with only the leading slash removed;
            // the change is marked copy-disabled and the whole entry records a copy from outside.
            if (copyFromPath != null) {
                copyFromPath = GsPathUtil.removeLeadingSlash(copyFromPath);
                if (!GsPathUtil.isAncestor(copyFromPath, urlPrefix, false)) {
                    hasCopyFromOutside = true;
                    copyFromIsDisabled = true;
                } else {
                    copyFromPath = GsPathUtil.removePrefix(urlPrefix, copyFromPath);
                }
            }

            final GsChange change = new GsChange(path, revision, copyFromPath, copyFromRevision,
                    svnLogEntryPath.getType(), false);
            change.setCopyFromIsDisabled(copyFromIsDisabled);
            changeSet.addChange(change);
        }
        // A missing author or date is replaced by "(no author)" or by the epoch, so the author
        // mapping always gets values.
        final String notNullAuthor = author == null ? "(no author)" : author;
        final Date notNullDate = date == null ? new Date(0) : date;
        PersonIdent personIdent = authorMapping.getPersonIdent(notNullAuthor, metadataMessageUuid, notNullDate);
        // The mapping has to return a person; a null result fails this assertion.
        GsAssert.assertNotNull(personIdent);

        final GsLogEntry logEntry = new GsLogEntry(
                revision, changeSet, personIdent, message, metadataMessageUrl, metadataMessageUuid);
        logEntry.setHasCopyFromOutside(hasCopyFromOutside);
        return logEntry;
    }
}
