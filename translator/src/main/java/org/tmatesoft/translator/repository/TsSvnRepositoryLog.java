/*
 * Runs an SVN log over the whole repository and passes on only the entries whose changed paths
 * touch selected locations. Locations are chosen by id, either for their entire translation root
 * or for just the branch paths of their layout bindings. Each choice becomes an interesting path
 * relative to the repository root. setup() loads options when none were given and falls back to
 * branch bindings of every location. run() calls it, reroots the connection and filters entries
 * through getLocationsChangedBy.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.ISVNLogEntryHandler;
import org.tmatesoft.svn.core.SVNErrorCode;
import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNLogEntry;
import org.tmatesoft.svn.core.SVNLogEntryPath;
import org.tmatesoft.svn.core.internal.wc.SVNErrorManager;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.wc.SVNClientManager;
import org.tmatesoft.svn.core.wc.SVNLogClient;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.svn.util.SVNLogType;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;

public class TsSvnRepositoryLog {

    /**
     * Selects whether a location contributes its translation root or each of its layout branch
     * paths.
     */
    public enum Type {
        FROM_TRANSLATION_ROOT, FROM_BRANCHES_BINDING
    }

    /**
     * Both keys are installed in the constructor; the ordered sets keep insertion order and ignore
     * repeated ids.
     */
    private final Map<Type, Set<String>> locations;
    private final TsRepository repository;
    private SVNRevision start;
    private SVNRevision end;
    private TsRepositoryOptions repositoryOptions;
    /**
     * Negative means no limit was set; getLimit reports every negative value as -1.
     */
    private long limit;

    public TsSvnRepositoryLog(@NotNull TsRepository repository) {
        this.repository = repository;

        locations = new HashMap<Type, Set<String>>();
        locations.put(Type.FROM_TRANSLATION_ROOT, new LinkedHashSet<String>());
        locations.put(Type.FROM_BRANCHES_BINDING, new LinkedHashSet<String>());

        limit = -1;
    }

    public TsRepositoryOptions getRepositoryOptions() {
        return repositoryOptions;
    }

    public TsSvnRepositoryLog setRepositoryOptions(TsRepositoryOptions repositoryOptions) {
        this.repositoryOptions = repositoryOptions;
        return this;
    }

    /**
     * Both types are registered in the constructor, so this rejects only a null type.
     */
    public TsSvnRepositoryLog addLocation(@NotNull Type type, @NotNull String locationId) throws TsException {
        if (!locations.containsKey(type)) {
            throw TsException.create("Invalid log type: %s", type);
        }
        locations.get(type).add(locationId);
        return this;
    }

    /**
     * Rebuilt on every call from the current options. Types follow HashMap order and locations
     * follow the options order; when two locations map to the same path, the later put replaces
     * the earlier.
     */
    private Map<String, TsLocationOptions> getInterestingPaths() {
        Map<String, TsLocationOptions> interestingPaths = new LinkedHashMap<String, TsLocationOptions>();

        for (Map.Entry<Type, Set<String>> entry : locations.entrySet()) {
            Type type = entry.getKey();
            Set<String> locationIds = entry.getValue();

            for (TsLocationOptions locationOptions : getRepositoryOptions().getLocationOptions()) {
                if (locationIds.contains(locationOptions.getLocationId())) {
                    addInterestingPaths(locationOptions, type, interestingPaths);
                }
            }
        }

        return interestingPaths;
    }

    /**
     * A translation root contributes itself; otherwise each binding's SVN branch is joined under
     * the root.
     */
    private void addInterestingPaths(@NotNull TsLocationOptions options, Type type, @NotNull Map<String, TsLocationOptions> interestingPaths) {
        String translationRoot = options.getTranslationRoot();

        if (type == Type.FROM_TRANSLATION_ROOT) {
            interestingPaths.put(normalizePath(translationRoot, ""), options);
        } else {
            TsRepositoryLayout layout = options.getLayout();
            for (GsBranchBinding binding : layout.allBindings()) {
                interestingPaths.put(normalizePath(translationRoot, binding.getSvnBranch()), options);
            }
        }
    }

    /**
     * Treats null, "/", "." and "./" as the repository root. It strips a leading slash from the
     * root, then one leading slash, one trailing slash and one trailing "*" from the SVN path, in
     * that order. Example: root "/proj" with path "/trunk/" yields "proj/trunk"; an empty root
     * returns the path alone.
     */
    @NotNull
    private String normalizePath(@Nullable String translationRoot, @NotNull String svnPath) {
        if (translationRoot == null || "/".equals(translationRoot) || ".".equals(translationRoot) || "./".equals(translationRoot)) {
            translationRoot = "";
        }
        if (translationRoot.startsWith("/")) {
            translationRoot = GsPathUtil.removeLeadingSlash(translationRoot);
        }
        if (svnPath.startsWith("/")) {
            svnPath = svnPath.substring("/".length());
        }
        if (svnPath.endsWith("/")) {
            svnPath = svnPath.substring(0, svnPath.length() - "/".length());
        }
        if (svnPath.endsWith("*")) {
            svnPath = svnPath.substring(0, svnPath.length() - "*".length());
        }
        if ("".equals(translationRoot)) {
            return svnPath;
        }
        if ("".equals(svnPath)) {
            return translationRoot;
        }

        return translationRoot + '/' + svnPath;
    }

    /**
     * An unset start or end means HEAD.
     */
    public SVNRevision getStart() {
        if (start == null) {
            return SVNRevision.HEAD;
        }
        return start;
    }

    public TsSvnRepositoryLog setStart(SVNRevision start) {
        this.start = start;
        return this;
    }

    public SVNRevision getEnd() {
        if (end == null) {
            return SVNRevision.HEAD;
        }
        return end;
    }

    public TsSvnRepositoryLog setEnd(SVNRevision end) {
        this.end = end;
        return this;
    }

    public long getLimit() {
        if (limit < 0) {
            return -1;
        }
        return limit;
    }

    public TsSvnRepositoryLog setLimit(long limit) {
        this.limit = limit;
        return this;
    }

    /**
     * Repeat calls add nothing, because after the first call at least one location id is present
     * whenever any location options exist.
     */
    public TsSvnRepositoryLog setup() throws TsException {
        if (getRepositoryOptions() == null) {
            setRepositoryOptions(repository.loadRepositoryOptions());
        }

        boolean hasLocations = false;

        for (Set<String> locationIds : locations.values()) {
            if (!locationIds.isEmpty()) {
                hasLocations = true;
                break;
            }
        }

        // default to branch path bindings
        if (!hasLocations) {
            for (TsLocationOptions options : getRepositoryOptions().getLocationOptions()) {
                addLocation(Type.FROM_BRANCHES_BINDING, options.getLocationId());
            }
        }

        return this;
    }

    /**
     * Runs setup first, so callers only need to add locations or options beforehand. Every log
     * entry reaches the handler through the filter, and the session is closed in all cases.
     */
    public void run(ISVNLogEntryHandler handler) throws TsException {
        setup();

        SVNRepository svnRepository = null;
        try {
            svnRepository = repository.createReadOnlySvnRepositoryConnection(repositoryOptions);
            SVNLogClient logClient = SVNClientManager.newInstance().getLogClient();
            logClient.setIgnoreExternals(true);

            LogEntryFilter filter = new LogEntryFilter(handler);

            // Logged before rerooting, so the URL shown is the configured location.
            TsLogger.getLogger().info("Repository log for URL %s, from %s to %s with limit %s", svnRepository.getLocation(), getStart(), getEnd(), getLimit());
            // Moving to the repository root lets the single empty target cover the whole
            // repository, and makes the changed paths comparable with the root-relative
            // interesting paths.
            svnRepository.setLocation(svnRepository.getRepositoryRoot(true), false);

            long latestRevision = svnRepository.getLatestRevision();

            SVNRevision startRevision = getStart();
            SVNRevision endRevision = getEnd();

            // A revision whose isValid() is false is replaced by the latest revision. Changed
            // paths are requested because the filter refuses entries without them.
            svnRepository.log(
                    new String[] { "" },
                    startRevision.isValid() ? startRevision.getNumber() : latestRevision,
                    endRevision.isValid() ? endRevision.getNumber() : latestRevision,
                    true, true, getLimit(), filter
            );
        } catch (SVNException e) {
            throw TsException.wrap(e);
        } finally {
            if (svnRepository != null) {
                svnRepository.closeSession();
            }
        }
    }

    /**
     * Compares each changed path, with its leading slash removed, against every interesting path
     * and collects the matching location options in first-match order without duplicates.
     */
    @NotNull
    public Set<TsLocationOptions> getLocationsChangedBy(@NotNull SVNLogEntry logEntry) throws TsException {
        Map<String, SVNLogEntryPath> changedPaths = logEntry.getChangedPaths();
        if (changedPaths == null) {
            throw new IllegalArgumentException("SVN log entry should include changed paths");
        }

        Set<TsLocationOptions> modifiedLocations = new LinkedHashSet<TsLocationOptions>();

        Map<String, TsLocationOptions> interestingPaths = getInterestingPaths();
        for (Map.Entry<String, SVNLogEntryPath> changedPathsEntry : changedPaths.entrySet()) {
            String changedPath = changedPathsEntry.getKey();
            SVNLogEntryPath logEntryPath = changedPathsEntry.getValue();

            String normalizedModifiedPath = changedPath.startsWith("/") ? GsPathUtil.removeLeadingSlash(changedPath) : changedPath;

            for (Map.Entry<String, TsLocationOptions> optionsEntry : interestingPaths.entrySet()) {
                String interestingPath = optionsEntry.getKey();
                TsLocationOptions options = optionsEntry.getValue();
                if (isPathModified(interestingPath, normalizedModifiedPath, logEntryPath)) {
                    modifiedLocations.add(options);
                }
            }
        }

        return modifiedLocations;
    }

    /**
     * A plain add or modify counts only under the first test. A copy (one with a copy source) or a
     * deletion also counts under the second test, because such an operation acts on a whole
     * subtree.
     */
    private boolean isPathModified(String interestingPath, String modifiedPath, SVNLogEntryPath logEntryPath) {
        boolean changeIsRecursive = logEntryPath.getCopyPath() != null || logEntryPath.getType() == SVNLogEntryPath.TYPE_DELETED;

        // to translate changes in modifiedPath affecting interestingPath subtree
        if (GsPathUtil.isAncestor(modifiedPath, interestingPath, false)) {
            return true;
        }

        // to translate recursive operations affecting translated subtree in its ancestors
        if (GsPathUtil.isAncestor(interestingPath, modifiedPath, false) && changeIsRecursive) {
            return true;
        }

        return false;
    }

    /**
     * Forwards an entry to the wrapped handler only when it changes at least one selected
     * location.
     */
    private class LogEntryFilter implements ISVNLogEntryHandler {

        private final ISVNLogEntryHandler delegate;

        public LogEntryFilter(@NotNull ISVNLogEntryHandler handler) {
            this.delegate = handler;
        }

        @Override
        public void handleLogEntry(SVNLogEntry logEntry) throws SVNException {
            // Null entries are skipped rather than forwarded.
            if (logEntry == null) {
                return;
            }

            try {
                Set<TsLocationOptions> modifiedLocations = getLocationsChangedBy(logEntry);
                if (!modifiedLocations.isEmpty()) {
                    delegate.handleLogEntry(logEntry);
                }
            } catch (TsException e) {
                // Converts the TsException into a thrown SVNException so it fits the handler
                // signature and aborts the log; run() then wraps it back into a TsException.
                SVNErrorManager.error(SVNErrorMessage.create(SVNErrorCode.UNKNOWN, e), e, SVNLogType.FSFS);
            }
        }

    }

}
