/*
 * Finds standard trunk/branches/shelves/tags layouts in a Subversion repository by walking its
 * directory tree breadth-first from the given URL. For each translation root it reports the names
 * of those directories. The static factory runs a scanner that passes every visited path to a
 * listener, which builds the results. If nothing is found, a single default result is kept. Result
 * fills in absent directory names in the letter case of a name it does have, and suggestShortName
 * derives unique names from translation roots.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.GsPathUtil;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNDirEntry;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.SVNNodeKind;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.wc.SVNRevision;
import org.tmatesoft.translator.util.TsCancelException;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsUserException;

public class TsSvnRepositoryLocationDetector {

    /**
     * Numeric suffixes 1 through 100 are tried after the base name before giving up.
     */
    private static final int MAX_ATTEMPTS_TO_PICK_SHORT_NAME = 100;

    /**
     * The canonical names are matched case-insensitively during detection and serve as templates
     * when picking a case style.
     */
    private static final String TRUNK = "trunk";
    private static final String BRANCHES = "branches";
    private static final String SHELVES = "shelves";
    private static final String TAGS = "tags";

    @NotNull
    private final GsSvnUrl svnUrl;

    /**
     * Set by detect() inside the factory; an empty scan is replaced by one default result, so a
     * returned detector never holds an empty list.
     */
    private List<Result> detectedLocations;

    /**
     * Scans synchronously before returning; a null canceller is accepted because the scanner
     * substitutes a no-op one. SVN failures arrive wrapped in TsException.
     */
    @NotNull
    public static TsSvnRepositoryLocationDetector detectLocations(@NotNull GsSvnUrl svnUrl, ITsCanceller canceller) throws TsException {
        TsSvnRepositoryLocationDetector detector = new TsSvnRepositoryLocationDetector(svnUrl);
        detector.detect(canceller);
        return detector;
    }

    private TsSvnRepositoryLocationDetector(@NotNull GsSvnUrl svnUrl) {
        this.svnUrl = svnUrl;
    }

    @NotNull
    public List<Result> getDetectedLocations() {
        return detectedLocations;
    }

    /**
     * Converts backslashes to slashes, strips one leading and one trailing slash, and maps an
     * empty root to "default". If that name is taken it appends 1, 2, … 100. For example, "/proj/"
     * with "proj" and "proj1" occupied yields "proj2"; when all 101 candidates are taken, a
     * TsUserException is thrown.
     */
    @NotNull
    public static String suggestShortName(@NotNull Set<String> occupiedShortNames, @NotNull String translationRoot) throws TsException {
        String name = translationRoot.replace('\\', '/');
        if (name.startsWith("/")) {
            name = name.substring("/".length());
        }
        if (name.endsWith("/")) {
            name = name.substring(0, name.length() - "/".length());
        }

        if ("".equals(name)) {
            name = "default";
        }

        if (!occupiedShortNames.contains(name)) {
            return name;
        } else {
            for (int attempt = 1; attempt <= MAX_ATTEMPTS_TO_PICK_SHORT_NAME; ++attempt) {
                String nameToTry = name + attempt;
                if (!occupiedShortNames.contains(nameToTry)) {
                    return nameToTry;
                }
            }
        }

        throw TsUserException.create("Unable to pick a short name for translation root '%s', all short names are occupied (there're too many Git repositories).", translationRoot);
    }

    /**
     * The listener must be registered before scan(), since it only sees directories visited after
     * registration.
     */
    private void detect(ITsCanceller canceller) throws TsException {
        LocationDetectorDirectoryListener locationDetectorDirectoryListener = new LocationDetectorDirectoryListener();

        SvnRepositoryScanner scanner = new SvnRepositoryScanner(canceller);
        scanner.addDirectoryListener(locationDetectorDirectoryListener);
        scanner.scan(svnUrl);

        detectedLocations = getDetectedLocations(locationDetectorDirectoryListener);
    }

    @NotNull
    private List<Result> getDetectedLocations(@NotNull LocationDetectorDirectoryListener listener) {
        // With no trunk directory found anywhere, the URL itself is assumed to be the root of a
        // layout whose trunk is "trunk"; the other names stay null and are defaulted later by the
        // NotNull getters.
        if (listener.getDetectedLocations().size() == 0) {
            return Collections.singletonList(new Result("")
                    .setTrunk(TRUNK));
        }

        return listener.getDetectedLocations();
    }

    /**
     * Receives paths in breadth-first order. A trunk directory creates a result for its parent
     * path, while a branches, shelves or tags directory is attached to the result with that parent
     * as root. If no such result exists yet, the name is parked in a map so a trunk found later
     * under the same root picks it up; sibling order from the listing decides which case applies.
     */
    private static class LocationDetectorDirectoryListener implements IDirectoryListener {

        @NotNull
        private final List<Result> detectedLocations = new ArrayList<Result>();

        /**
         * Parked names keyed by translation root; a second matching directory under the same root,
         * such as "Tags" beside "tags", overwrites the first.
         */
        private final Map<String, String> pathToBranchesName = new HashMap<String, String>();
        private final Map<String, String> pathToShelvesName = new HashMap<String, String>();
        private final Map<String, String> pathToTagsName = new HashMap<String, String>();

        /**
         * Only the last path segment is compared, case-insensitively, so the result stores the
         * name as actually spelled (for example "Trunk"), which later drives the case style.
         */
        @Override
        public void onDirectory(@NotNull String path) {
            String directoryName = GsPathUtil.getName(path);
            String translationRoot = GsPathUtil.getParent(path);

            if (isTrunk(directoryName)) {
                Result result = new Result(translationRoot)
                        .setTrunk(directoryName);
                onDetectedLocationCandidate(result);
            } else if (isBranches(directoryName)) {
                setBranchesForLocation(translationRoot, directoryName);
            } else if (isShelves(directoryName)) {
                setShelvesForLocation(translationRoot, directoryName);
            } else if (isTags(directoryName)) {
                setTagsForLocation(translationRoot, directoryName);
            }
        }

        @Override
        public void afterAll() {
        }

        @NotNull
        public List<Result> getDetectedLocations() {
            return detectedLocations;
        }

        /**
         * An existing result is overwritten directly, so the last matching sibling visited wins.
         */
        private void setBranchesForLocation(@NotNull String translationRoot, @NotNull String directoryName) {
            Result detectedLocation = getDetectedLocationByTranslationRoot(translationRoot);
            if (detectedLocation != null) {
                detectedLocation.setBranches(directoryName);
            } else {
                pathToBranchesName.put(translationRoot, directoryName);
            }
        }

        private void setShelvesForLocation(String translationRoot, String directoryName) {
            Result detectedLocation = getDetectedLocationByTranslationRoot(translationRoot);
            if (detectedLocation != null) {
                detectedLocation.setShelves(directoryName);
            } else {
                pathToShelvesName.put(translationRoot, directoryName);
            }
        }

        private void setTagsForLocation(@NotNull String translationRoot, @NotNull String directoryName) {
            Result detectedLocation = getDetectedLocationByTranslationRoot(translationRoot);
            if (detectedLocation != null) {
                detectedLocation.setTags(directoryName);
            } else {
                pathToTagsName.put(translationRoot, directoryName);
            }
        }

        /**
         * Linear search by exact string equality of the root, as the list stays small.
         */
        @Nullable
        private Result getDetectedLocationByTranslationRoot(@NotNull String path) {
            for (Result detectedLocation : detectedLocations) {
                if (detectedLocation.getTranslationRoot().equals(path)) {
                    return detectedLocation;
                }
            }
            return null;
        }

        /**
         * Uses the library ancestor test in both argument orders so that, of two strictly nested
         * translation roots, only one is kept. If the first test holds, the candidate is dropped
         * and nothing else changes. If the second holds, the earlier result is removed and the
         * candidate goes on to be added.
         */
        private void onDetectedLocationCandidate(@NotNull Result result) {
            Iterator<Result> iterator = detectedLocations.iterator();
            while (iterator.hasNext()) {
                Result alreadyDetectedLocation = iterator.next();
                if (GsPathUtil.isAncestor(result.getTranslationRoot(), alreadyDetectedLocation.getTranslationRoot(), false)) {
                    return;
                }
                if (GsPathUtil.isAncestor(alreadyDetectedLocation.getTranslationRoot(), result.getTranslationRoot(), true)) {
                    iterator.remove();
                }
            }

            // Looks up any names parked for this root; a missing entry yields null, which the
            // NotNull getters later replace with a default.
            result.setBranches(pathToBranchesName.get(result.getTranslationRoot()));
            result.setShelves(pathToShelvesName.get(result.getTranslationRoot()));
            result.setTags(pathToTagsName.get(result.getTranslationRoot()));

            detectedLocations.add(result);
        }

        private boolean isTrunk(@NotNull String directoryName) {
            return TRUNK.equalsIgnoreCase(directoryName);
        }

        private boolean isBranches(String directoryName) {
            return BRANCHES.equalsIgnoreCase(directoryName);
        }

        private boolean isShelves(String directoryName) {
            return SHELVES.equalsIgnoreCase(directoryName);
        }

        private boolean isTags(String directoryName) {
            return TAGS.equalsIgnoreCase(directoryName);
        }
    }

    /**
     * Visits directories breadth-first through a FIFO queue of paths relative to the scanned URL,
     * notifying every listener for each one. Descent stops at a fixed depth, and from a smaller
     * depth on also at directories that contain files.
     */
    private static class SvnRepositoryScanner {
        /**
         * Directories at this depth or deeper, as counted by GsPathUtil.getDepth, are still
         * reported but never listed.
         */
        private static final int DEPTH_LIMIT = 8;
        /**
         * From this depth on, a directory that directly holds any file is treated as content and
         * not descended into.
         */
        private static final int FILE_CONTAINING_CHECK_DEPTH = 4;

        private final List<IDirectoryListener> directoryListeners = new ArrayList<IDirectoryListener>();
        private final Queue<String> directoriesToVisit = new LinkedList<String>();

        private final ITsCanceller canceller;

        private SvnRepositoryScanner(ITsCanceller canceller) {
            // Substituting the dummy lets checkCancelled be called on every step without null
            // checks.
            this.canceller = null != canceller ? canceller : ITsCanceller.DUMMY;
        }

        public void addDirectoryListener(@NotNull IDirectoryListener directoryListener) {
            directoryListeners.add(directoryListener);
        }

        /**
         * The session is closed in all cases; listeners get afterAll only if the whole scan
         * succeeded.
         */
        public void scan(@NotNull GsSvnUrl svnUrl) throws TsException {
            SVNRepository svnRepository = null;
            try {
                svnRepository = createSvnRepository(svnUrl);
                scanSvnRepository(svnRepository);
                afterAll();
            } catch (SVNException e) {
                throw TsException.wrap(e);
            } finally {
                if (svnRepository != null) {
                    svnRepository.closeSession();
                }
            }
        }

        @NotNull
        private SVNRepository createSvnRepository(@NotNull GsSvnUrl svnUrl) throws SVNException {
            return SVNRepositoryFactory.create(svnUrl.url());
        }

        /**
         * The empty path denotes the URL the repository was opened at.
         */
        private void scanSvnRepository(@NotNull SVNRepository svnRepository) throws SVNException, TsCancelException {
            directoriesToVisit.add("");

            while (!directoriesToVisit.isEmpty()) {
                // Cancellation is checked once per dequeued directory, so it takes effect between
                // listings.
                canceller.checkCancelled();
                final String directory = directoriesToVisit.remove();
                for (IDirectoryListener directoryListener : directoryListeners) {
                    directoryListener.onDirectory(directory);
                }
                // Listeners are notified before the depth test, so directories at the limit still
                // count as trunk or branches candidates.
                if (shouldStopRecursionBecauseOfDepth(directory)) {
                    continue;
                }

                Collection<String> subDirectories = getSubDirectoriesToRecurseInto(svnRepository, directory);
                directoriesToVisit.addAll(subDirectories);
            }

        }

        /**
         * Lists one directory at HEAD's revision number, which requests the latest revision,
         * without commit messages. It returns only the child directories, as paths joined to the
         * parent.
         */
        @NotNull
        private Collection<String> getSubDirectoriesToRecurseInto(@NotNull SVNRepository svnRepository, @NotNull String directory) throws SVNException {
            long revision = SVNRevision.HEAD.getNumber();
            List<SVNDirEntry> children = new ArrayList<SVNDirEntry>();
            SVNDirEntry dirEntry = svnRepository.getDir(directory, revision, false, children);

            // A missing path or a file yields no children rather than an error.
            if (dirEntry == null || dirEntry.getKind() != SVNNodeKind.DIR) {
                return Collections.emptyList();
            }
            if (shouldStopRecursionBecauseOfFilesPresence(directory, children)) {
                return Collections.emptyList();
            }

            List<String> subDirectories = new ArrayList<String>(children.size());
            for (SVNDirEntry child : children) {
                if (child.getKind() == SVNNodeKind.DIR) {
                    subDirectories.add(GsPathUtil.concat(directory, child.getName()));
                }
            }
            return subDirectories;
        }

        private boolean shouldStopRecursionBecauseOfDepth(@NotNull String directory) {
            return GsPathUtil.getDepth(directory) >= DEPTH_LIMIT;
        }

        /**
         * The depth condition is tested first, so shallow directories are listed even when they
         * contain files.
         */
        private boolean shouldStopRecursionBecauseOfFilesPresence(@NotNull String directory, @NotNull List<SVNDirEntry> children) {
            return GsPathUtil.getDepth(directory) >= FILE_CONTAINING_CHECK_DEPTH && containsFile(children);
        }

        private boolean containsFile(@NotNull List<SVNDirEntry> children) {
            for (SVNDirEntry child : children) {
                if (child.getKind() == SVNNodeKind.FILE) {
                    return true;
                }
            }
            return false;
        }

        private void afterAll() {
            for (IDirectoryListener directoryListener : directoryListeners) {
                directoryListener.afterAll();
            }
        }

    }

    /**
     * Describes one detected layout: a fixed translation root plus optional directory names, with
     * null meaning not found. The NotNull getters replace null with the canonical name written in
     * the detected case style.
     */
    public static class Result {

        @NotNull
        private final String translationRoot;

        @Nullable
        private String trunk;
        @Nullable
        private String branches;
        @Nullable
        private String shelves;
        @Nullable
        private String tags;

        /**
         * Computed lazily on first use and then cached, so setters called afterwards do not change
         * it.
         */
        private CaseStyle caseStyle;

        public Result(@NotNull String translationRoot) {
            this.translationRoot = translationRoot;
        }

        @NotNull
        public Result setTrunk(@Nullable String trunk) {
            this.trunk = trunk;
            return this;
        }

        @NotNull
        public Result setBranches(@Nullable String branches) {
            this.branches = branches;
            return this;
        }

        @NotNull
        public Result setShelves(@Nullable String shelves) {
            this.shelves = shelves;
            return this;
        }

        @NotNull
        public Result setTags(@Nullable String tags) {
            this.tags = tags;
            return this;
        }

        @NotNull
        public String getTranslationRoot() {
            return translationRoot;
        }

        /**
         * Example: trunk "Trunk" gives the first-letter-upper style, so a null branches name
         * yields "Branches".
         */
        @NotNull
        public String getTrunkNotNull() {
            return trunk != null ? trunk : getStringInStyle(TRUNK, getCaseStyle());
        }

        @NotNull
        public String getBranchesNotNull() {
            return branches != null ? branches : getStringInStyle(BRANCHES, getCaseStyle());
        }

        public String getShelvesNotNull() {
            return shelves != null ? shelves : getStringInStyle(SHELVES, getCaseStyle());
        }

        @NotNull
        public String getTagsNotNull() {
            return tags != null ? tags : getStringInStyle(TAGS, getCaseStyle());
        }

        @NotNull
        public CaseStyle getCaseStyle() {
            if (caseStyle == null) {
                caseStyle = detectCaseStyle();
            }
            return caseStyle;
        }

        /**
         * Only the first non-null name in the order trunk, branches, shelves, tags is examined. If
         * its spelling matches no style, as with "tRunk", the result is lower case without
         * consulting the remaining names.
         */
        @NotNull
        private CaseStyle detectCaseStyle() {
            if (trunk != null) {
                CaseStyle style = detectStyleBy(trunk, TRUNK);
                if (style != null) {
                    return style;
                }
            } else if (branches != null) {
                CaseStyle style = detectStyleBy(branches, BRANCHES);
                if (style != null) {
                    return style;
                }
            } else if (shelves != null) {
                CaseStyle style = detectStyleBy(shelves, SHELVES);
                if (style != null) {
                    return style;
                }
            } else if (tags != null) {
                CaseStyle style = detectStyleBy(tags, TAGS);
                if (style != null) {
                    return style;
                }
            }
            return CaseStyle.LOWER_CASE;
        }

        /**
         * Tries styles in enum declaration order and returns the first whose rendering of the
         * template equals the name exactly.
         */
        @Nullable
        private CaseStyle detectStyleBy(@NotNull String s, @NotNull String template) {
            for (CaseStyle style : CaseStyle.values()) {
                if (getStringInStyle(template, style).equals(s)) {
                    return style;
                }
            }
            return null;
        }

        @NotNull
        private String getStringInStyle(@NotNull String s, @NotNull CaseStyle style) {
            switch (style) {
                case LOWER_CASE:
                    return s.toLowerCase();
                case UPPER_CASE:
                    return s.toUpperCase();
                case FIRST_LETTER_UPPER_CASE:
                    // Example: "tags" becomes "Tags"; an empty string stays empty rather than
                    // failing on charAt.
                    return s.length() == 0 ? "" : String.valueOf(s.charAt(0)).toUpperCase() + s.substring(1).toLowerCase();
                default:
                    throw new IllegalArgumentException();
            }
        }
    }

    /**
     * Declaration order matters, since detectStyleBy returns the first match.
     */
    private enum CaseStyle {
        LOWER_CASE,
        UPPER_CASE,
        FIRST_LETTER_UPPER_CASE,
    }

    /**
     * onDirectory is called once per visited path in visiting order, and afterAll once after a
     * successful scan.
     */
    private interface IDirectoryListener {

        void onDirectory(@NotNull String path);

        void afterAll();
    }

}
