/*
 * Holds the mapping between Subversion paths and Git refs for one translation: a trunk binding,
 * lists of branch and tag bindings, an optional shelves binding, and two exclusion lists. The
 * constructor builds two GsRepositoryLayout views from these. The internal view keeps the Git refs
 * as configured. The svn view moves every Subversion path under refs/svn/root/ plus the
 * translation root. Lookups such as getRemoteRefByLocal find a Subversion path in one view and
 * turn it back into a ref through the other. Reference type detection and name suggestion check
 * bindings against the configured patterns in a fixed order.
 */
package org.tmatesoft.translator.repository;

import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsRepositoryLayout;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsRef;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.push.GsCommitGraphReference;

/**
 * This class stores settings for conversion between Git and Subversion repository layouts.
 */
public class TsRepositoryLayout {

    /**
     * Namespace prefix that getSvnBinding puts in front of every Subversion path to form the ref
     * in the svn view.
     */
    public static final String REFS_SVN_ROOT = "refs/svn/root/";
    public static final GsBranchBinding DEFAULT_FETCH_BINDING = new GsBranchBinding("trunk", "refs/heads/master");
    public static final GsBranchBinding DEFAULT_BRANCHES_BINDING = new GsBranchBinding("branches/*", "refs/heads/*");
    public static final GsBranchBinding DEFAULT_SHELVES_BINDING = new GsBranchBinding("shelves/*", "refs/shelves/*");
    public static final GsBranchBinding DEFAULT_TAGS_BINDING = new GsBranchBinding("tags/*", "refs/tags/*");
    public static final TsRepositoryLayout DEFAULT = createDefaultLayout("/");

    public static TsRepositoryLayout createDefaultLayout(@Nullable String translationRoot) {

        return new TsRepositoryLayout(translationRoot,
                DEFAULT_FETCH_BINDING,
                Collections.singletonList(DEFAULT_BRANCHES_BINDING),
                DEFAULT_SHELVES_BINDING,
                Collections.singletonList(DEFAULT_TAGS_BINDING),
                Collections.<String>emptyList(),
                Collections.<String>emptyList());
    }

    @NotNull
    private final String translationRoot;

    @NotNull
    private final GsBranchBinding trunkBinding;
    @NotNull
    private final List<GsBranchBinding> branchesBindings;
    @Nullable
    private final GsBranchBinding shelvesBinding;
    @NotNull
    private final List<GsBranchBinding> tagsBindings;

    @NotNull private final List<String> excludeBranches;
    @NotNull private final List<String> excludeTags;

    @NotNull
    private final GsRepositoryLayout internalLayout;
    @NotNull
    private final GsRepositoryLayout svnLayout;

    public TsRepositoryLayout(@Nullable String translationRoot,
                              @NotNull GsBranchBinding trunkBinding,
                              @NotNull List<GsBranchBinding> branchesBindings,
                              @Nullable GsBranchBinding shelvesBinding,
                              @NotNull List<GsBranchBinding> tagsBindings,
                              @NotNull List<String> excludeBranches,
                              @NotNull List<String> excludeTags) {
        // A null root is stored as "", so the string operations in getBindingUnderNamespace and
        // getRepositoryRootRelativeSvnBranchPath never see null; both of those treat "" and "/"
        // alike.
        this.translationRoot = (translationRoot != null) ? translationRoot : "";

        this.trunkBinding = trunkBinding;
        this.branchesBindings = branchesBindings;
        this.shelvesBinding = shelvesBinding;
        this.tagsBindings = tagsBindings;

        this.excludeBranches = excludeBranches;
        this.excludeTags = excludeTags;

        // Both create methods read the binding and exclusion fields, so these calls must stay
        // after every assignment above.
        this.internalLayout = createInternalLayout();
        this.svnLayout = createSvnLayout();
    }

    @NotNull
    public GsRepositoryLayout createInternalLayout() {
        //TODO own implementation instead of GsRepositoryLayout ?
        final List<GsBranchBinding> bindings = new ArrayList<GsBranchBinding>();
        bindings.addAll(branchesBindings);
        bindings.addAll(tagsBindings);
        if (shelvesBinding != null) {
            bindings.add(shelvesBinding);
        }

        // The combined list is split by position: branches first, then tags, then shelves. With
        // one branches binding, one tags binding and a shelves binding, the branch slot gets the
        // branches binding, the tag slot the tags binding, and the rest holds only shelves. Slots
        // that have no entry get null.
        final GsBranchBinding branchBinding = bindings.size() > 0 ? bindings.get(0) : null;
        final GsBranchBinding tagBinding = bindings.size() > 1 ? bindings.get(1) : null;
        // subList is a view backed by the local list, which nothing else touches after this point.
        final List<GsBranchBinding> additionalBindings = bindings.size() > 2 ? bindings.subList(2, bindings.size()) : null;

        // Branch and tag exclusions are merged into a single list, because GsRepositoryLayout
        // takes only one excluded list.
        final List<String> excludedBranches = new ArrayList<String>();
        excludedBranches.addAll(getSvnExcludeBranches());
        excludedBranches.addAll(getSvnExcludeTags());

        return new GsRepositoryLayout(
                trunkBinding, branchBinding, tagBinding,
                additionalBindings,
                excludedBranches);
    }

    @NotNull
    public GsRepositoryLayout createSvnLayout() {
        // Each binding keeps its Subversion path but gets a ref under refs/svn/root/. The first
        // branches and first tags bindings become the primary slots. Any other branch bindings,
        // the shelves binding and any other tag bindings go, in that order, into a list that is
        // empty rather than null when nothing is left.
        final GsBranchBinding fetchBinding = getSvnFetchBinding();

        final List<GsBranchBinding> svnBranchesBindings = getSvnBranchesBindings();
        final GsBranchBinding svnShelvesBinding = getSvnShelvesBinding();
        final List<GsBranchBinding> svnTagsBindings = getSvnTagsBinding();

        final GsBranchBinding primaryBranchBinding;
        final GsBranchBinding primaryTagBinding;

        final List<GsBranchBinding> additionalBindings = new ArrayList<GsBranchBinding>();
        if (svnBranchesBindings.size() > 0) {
            primaryBranchBinding = svnBranchesBindings.get(0);
            additionalBindings.addAll(svnBranchesBindings.subList(1, svnBranchesBindings.size()));
        } else {
            primaryBranchBinding = null;
        }
        if (svnShelvesBinding != null) {
            additionalBindings.add(svnShelvesBinding);
        }
        if (svnTagsBindings.size() > 0) {
            primaryTagBinding = svnTagsBindings.get(0);
            additionalBindings.addAll(svnTagsBindings.subList(1, svnTagsBindings.size()));
        } else {
            primaryTagBinding = null;
        }

        final List<String> excludedBranches = new ArrayList<String>();
        excludedBranches.addAll(getSvnExcludeBranches());
        excludedBranches.addAll(getSvnExcludeTags());

        return new GsRepositoryLayout(
                fetchBinding, primaryBranchBinding, primaryTagBinding,
                additionalBindings,
                excludedBranches);
    }

    @NotNull
    public GsRepositoryLayout getSvnLayout() {
        return svnLayout;
    }

    @Nullable
    public GsRef getPrimaryRef() {
        if (trunkBinding.isWildcard()) {
            return null;
        }
        return trunkBinding.getGitRef();
    }

    @NotNull
    public GsBranchBinding getTrunkBinding() {
        return trunkBinding;
    }

    @NotNull
    public List<GsBranchBinding> getBranchesBindings() {
        return branchesBindings;
    }

    @Nullable
    public GsBranchBinding getShelvesBinding() {
        return shelvesBinding;
    }

    @NotNull
    public List<GsBranchBinding> getTagsBindings() {
        return tagsBindings;
    }

    /**
     * Same Subversion path as the trunk, rebound under refs/svn/root/; the svn view uses it as its
     * trunk slot.
     */
    public GsBranchBinding getSvnFetchBinding() {
        return getSvnBinding(trunkBinding);
    }

    public List<GsBranchBinding> getSvnBranchesBindings() {
        return getSvnBindings(branchesBindings);
    }

    public List<GsBranchBinding> getSvnTagsBinding() {
        return getSvnBindings(tagsBindings);
    }

    @Nullable
    public GsBranchBinding getSvnShelvesBinding() {
        if (shelvesBinding == null) {
            return null;
        }
        return getSvnBinding(shelvesBinding);
    }

    @NotNull
    public List<String> getSvnExcludeBranches() {
        return excludeBranches;
    }

    @NotNull
    protected List<String> getSvnExcludeTags() {
        return excludeTags;
    }

    /**
     * Only the Git side is replaced; the Subversion path, wildcard included, is kept as it is.
     */
    private GsBranchBinding getSvnBinding(@NotNull GsBranchBinding binding) {
        final String svnPath = binding.getSvnBranch();
        return getBindingUnderNamespace(svnPath, REFS_SVN_ROOT);
    }

    private List<GsBranchBinding> getSvnBindings(@NotNull List<GsBranchBinding> bindings) {
        final List<GsBranchBinding> svnBindings = new ArrayList<GsBranchBinding>(bindings.size());
        for (GsBranchBinding binding : bindings) {
            final GsBranchBinding svnBinding = getSvnBinding(binding);
            svnBindings.add(svnBinding);
        }
        return svnBindings;
    }

    /**
     * Worked example: namespace "refs/svn/root", root "/project" and branch "trunk". The slash is
     * appended, giving "refs/svn/root/". The leading slash of the root is dropped, giving
     * "refs/svn/root/project". A separator is added, and the result is
     * "refs/svn/root/project/trunk".
     */
    @NotNull
    public GsBranchBinding getBindingUnderNamespace(String svnBranch, String namespace) {
        String root = namespace;

        if (!root.endsWith("/")) {
            root += "/";
        }
        if (translationRoot.startsWith("/")) {
            root += translationRoot.substring("/".length());
        } else {
            root += translationRoot;
        }

        // An empty branch means the translation root itself, so the trailing slash is trimmed.
        // With root "" the ref becomes "refs/svn/root", not "refs/svn/root/".
        if (svnBranch.length() == 0) {
            if (root.endsWith("/")) {
                root = root.substring(0, root.length() - "/".length());
            }
        } else {
            if (!root.endsWith("/")) {
                root += "/";
            }
        }

        return new GsBranchBinding(
                svnBranch,
                root + svnBranch
        );
    }

    /**
     * Searches the internal view, so the returned binding carries the configured ref, not the one
     * under refs/svn/root/.
     */
    @Nullable
    public GsBranchBinding getBindingBySvnBranch(@NotNull String svnBranch) {
        return internalLayout.bindingBySvnBranch(svnBranch);
    }

    @Nullable
    public GsBranchBinding getBindingByGitRef(@NotNull GsRef ref) {
        return internalLayout.bindingByGitBranch(ref);
    }

    /**
     * A ref counts as local when the internal view maps it, and as remote when the svn view maps
     * it.
     */
    public boolean isLocalRef(@NotNull GsRef ref) {
        return getBindingByGitRef(ref) != null;
    }

    public boolean isRemoteRef(@NotNull GsRef ref) {
        return getSvnLayout().bindingByGitBranch(ref) != null;
    }

    /**
     * Goes ref to Subversion path to ref. If the internal view maps refs/heads/master to trunk,
     * the result is the svn view's ref for trunk, which is refs/svn/root/trunk under the default
     * layout. A null at either step gives null.
     */
    @Nullable
    public GsRef getRemoteRefByLocal(@NotNull GsRef localRef) {
        final GsBranchBinding gitBinding = getBindingByGitRef(localRef);
        if (gitBinding == null) {
            return null;
        }

        final String svnBranch = gitBinding.getSvnBranch();
        final GsBranchBinding svnBinding = getSvnLayout().bindingBySvnBranch(svnBranch);
        if (svnBinding == null) {
            return null;
        }

        return svnBinding.getGitRef();
    }

    @Nullable
    public GsRef getLocalRefByRemote(@NotNull GsRef remoteRef) {
        final GsBranchBinding svnBinding = getSvnLayout().bindingByGitBranch(remoteRef);
        if (svnBinding == null) {
            return null;
        }

        final String svnBranch = svnBinding.getSvnBranch();
        final GsBranchBinding gitBinding = getBindingBySvnBranch(svnBranch);
        if (gitBinding == null) {
            return null;
        }
        return gitBinding.getGitRef();
    }

    @Nullable
    public GsCommitGraphReference getCommitGraphReferenceBySvnBranch(@NotNull String svnBranch) {
        final GsBranchBinding binding = getBindingBySvnBranch(svnBranch);
        if (binding == null) {
            return null;
        }

        // The binding came from the internal view, but the assert still fails if it matches none
        // of the configured patterns.
        final GsCommitGraphReference.Type type = detectReferenceType(binding);
        GsAssert.assertNotNull(type);

        return GsCommitGraphReference.create(binding.getGitRef(), type);
    }

    @Nullable
    public GsCommitGraphReference getCommitGraphReferenceByLocalRef(@NotNull GsRef localRef) {
        final GsBranchBinding binding = getBindingByGitRef(localRef);
        if (binding == null) {
            return null;
        }

        final GsCommitGraphReference.Type type = detectReferenceType(binding);
        GsAssert.assertNotNull(type);

        final GsRef gitRef = binding.getGitRef();
        return GsCommitGraphReference.create(gitRef, type);
    }

    /**
     * Checks run in a fixed order: trunk, then branches, then shelves, then tags, and the first
     * match wins. So a binding that matches both a branches pattern and a tags pattern is reported
     * as a BRANCH.
     */
    @Nullable
    private GsCommitGraphReference.Type detectReferenceType(@NotNull GsBranchBinding binding) {
        if (bindingMatchesPattern(binding, trunkBinding)) {
            return GsCommitGraphReference.Type.BRANCH;
        }
        if (bindingMatchesPatterns(binding, branchesBindings)) {
            return GsCommitGraphReference.Type.BRANCH;
        }
        if (shelvesBinding != null) {
            if (bindingMatchesPattern(binding, shelvesBinding)) {
                return GsCommitGraphReference.Type.SHELF;
            }
        }
        if (bindingMatchesPatterns(binding, tagsBindings)) {
            return GsCommitGraphReference.Type.TAG;
        }
        return null;
    }

    private boolean bindingMatchesPatterns(@NotNull GsBranchBinding binding, @NotNull List<GsBranchBinding> patterns) {
        for (GsBranchBinding pattern : patterns) {
            if (bindingMatchesPattern(binding, pattern)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both sides must match; a binding with the right Subversion path but a ref outside the
     * pattern does not count.
     */
    private boolean bindingMatchesPattern(@NotNull GsBranchBinding binding, @NotNull GsBranchBinding pattern) {
        return pattern.matchSvnBranch(binding.getSvnBranch()) && pattern.matchGitBranch(binding.getGitRef());
    }

    /**
     * The order is trunk, branches, shelves, tags. isInitial and bindingsByType(null) iterate in
     * this order.
     */
    List<GsBranchBinding> allBindings() {
        final List<GsBranchBinding> allBindings = new ArrayList<GsBranchBinding>();

        allBindings.add(trunkBinding);
        allBindings.addAll(branchesBindings);
        if (shelvesBinding != null) {
            allBindings.add(shelvesBinding);
        }
        allBindings.addAll(tagsBindings);

        return allBindings;
    }

    /**
     * A null type means every binding. BRANCH returns a fresh list, while TAG returns a read-only
     * view over the stored tags list.
     */
    @NotNull
    private List<GsBranchBinding> bindingsByType(@Nullable GsCommitGraphReference.Type referenceType) {
        if (referenceType == null) {
            return allBindings();
        }

        if (referenceType == GsCommitGraphReference.Type.BRANCH) {
            final List<GsBranchBinding> bindings = new ArrayList<GsBranchBinding>();
            bindings.add(trunkBinding);
            bindings.addAll(branchesBindings);
            return bindings;
        } else if (referenceType == GsCommitGraphReference.Type.TAG) {
            return Collections.unmodifiableList(tagsBindings);
        } else if (referenceType == GsCommitGraphReference.Type.SHELF) {
            if (shelvesBinding == null) {
                return Collections.emptyList();
            } else {
                return Collections.singletonList(shelvesBinding);
            }
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Tries the bindings of the requested type in order and returns the first candidate that
     * passes isValidLocalRef. A wildcard binding is expanded with the name at its first asterisk.
     * A fixed binding is accepted only when its ref ends with "/" plus the name; for example, name
     * "master" accepts refs/heads/master.
     */
    @Nullable
    public GsCommitGraphReference suggestCommitGraphReference(@NotNull String name, @NotNull GsCommitGraphReference.Type type) {
        final List<GsBranchBinding> bindings = bindingsByType(type);

        for (GsBranchBinding binding : bindings) {
            if (binding.isWildcard()) {
                final GsBranchBinding expandedBinding = binding.expandFirstAsterisk(name);
                final GsRef gitRef = expandedBinding.getGitRef();
                if (isValidLocalRef(gitRef)) {
                    return GsCommitGraphReference.create(gitRef, type);
                }
            } else {
                final GsRef gitRef = binding.getGitRef();
                final String nameSegment;
                // The slash forces a whole last segment to match. "ster" becomes "/ster", which is
                // not a suffix of refs/heads/master.
                if (name.startsWith("/")) {
                    nameSegment = name;
                } else {
                    nameSegment = "/" + name;
                }
                //noinspection ConstantConditions
                if (gitRef.getName().endsWith(nameSegment)) {
                    if (isValidLocalRef(gitRef)) {
                        return GsCommitGraphReference.create(gitRef, type);
                    }
                }
            }
        }

        return null;
    }

    public boolean hasShelves() {
        return shelvesBinding != null;
    }

    /**
     * True when any binding maps the Subversion root itself, written as an empty path or ".".
     */
    public boolean isInitial() {
        for (GsBranchBinding binding : allBindings()) {
            final String svnBranch = binding.getSvnBranch();
            if ("".equals(svnBranch) || ".".equals(svnBranch)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Requiring no asterisk keeps an unexpanded pattern ref from being offered as a concrete ref.
     */
    private boolean isValidLocalRef(@NotNull GsRef ref) {
        //TODO move code into the GsRepositoryLayout or create another representation
        return internalLayout.bindingByGitBranch(ref) != null && !ref.getName().contains("*");
    }

    /**
     * With root "/project" or "project/", "trunk" becomes "project/trunk". Roots "" and "/" return
     * the branch path unchanged.
     */
    public String getRepositoryRootRelativeSvnBranchPath(String svnBranch) {
        if ("".equals(translationRoot) || "/".equals(translationRoot)) {
            return svnBranch;
        }

        String root = translationRoot;
        if (root.startsWith("/")) {
            root = root.substring("/".length());
        }
        if (root.endsWith("/")) {
            return root + svnBranch;
        }

        return root + "/" + svnBranch;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsRepositoryLayout that = (TsRepositoryLayout) o;

        if (!branchesBindings.equals(that.branchesBindings)) return false;
        if (!trunkBinding.equals(that.trunkBinding)) return false;

        if (shelvesBinding == null) {
            if (that.shelvesBinding != null) return false;
        } else {
            if (!shelvesBinding.equals(that.shelvesBinding)) return false;
        }

        if (!tagsBindings.equals(that.tagsBindings)) return false;

        // Exclusions are compared as sets, so order and duplicates do not matter. hashCode hashes
        // the same sets so that equal layouts get equal hashes.
        if (!CompareUtils.areEqual(new HashSet<String>(excludeBranches), new HashSet<String>(that.excludeBranches))) return false;
        if (!CompareUtils.areEqual(new HashSet<String>(excludeTags), new HashSet<String>(that.excludeTags))) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = trunkBinding.hashCode();
        result = 31 * result + branchesBindings.hashCode();
        // A null shelves binding adds nothing to the hash; equals handles the null case separately
        // above.
        if (shelvesBinding != null) {
            result = 31 * result + shelvesBinding.hashCode();
        }
        result = 31 * result + tagsBindings.hashCode();
        result = 31 * result + new HashSet<String>(excludeBranches).hashCode();
        result = 31 * result + new HashSet<String>(excludeTags).hashCode();
        return result;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("RepositoryLayout");
        // The trunk binding is printed under the label fetchBinding.
        sb.append("[fetchBinding=").append(trunkBinding);
        sb.append(", branchesBinding=").append(bindingsToString(branchesBindings));
        sb.append(", shelvesBinding=").append(shelvesBinding);
        sb.append(", tagsBinding=").append(bindingsToString(tagsBindings));
        sb.append(", excludedBranches=").append(listToString(excludeBranches));
        sb.append(", excludedTags=").append(listToString(excludeTags));
        sb.append(']');
        return sb.toString();
    }

    private String bindingsToString(List<GsBranchBinding> bindings) {
        // Joins the bindings as "[a, b]"; a null list yields "null".
        if (bindings == null) {
            return String.valueOf(bindings);
        }
        Iterator<GsBranchBinding> i = bindings.iterator();
        if (!i.hasNext()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (;;) {
            GsBranchBinding e = i.next();
            sb.append(e);
            if (!i.hasNext())
                return sb.append(']').toString();
            sb.append(',').append(' ');
        }
    }

    private String listToString(List<String> list) {
        // Joins the entries as "[a, b]"; a null list yields "null".
        if (list == null) {
            return String.valueOf(list);
        }
        Iterator<String> i = list.iterator();
        if (!i.hasNext()) {
            return "[]";
        }

        StringBuilder sb = new StringBuilder();
        sb.append('[');
        for (;;) {
            String e = i.next();
            sb.append(e);
            if (!i.hasNext())
                return sb.append(']').toString();
            sb.append(',').append(' ');
        }
    }
}
