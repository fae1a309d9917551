/*
 * Maps between SVN branch paths and Git refs for one repository layout, built from an optional
 * fetch binding, a branches binding, a tags binding, extra bindings and excluded SVN branch
 * patterns. The constructor flattens the bindings into allBindings, whose order gives each binding
 * its position, then builds an Index holding two tries of path elements: one keyed by SVN pattern
 * and one by Git ref name. A lookup in either direction takes candidates from the matching trie in
 * priority order, keeps the first that matches and is not excluded, then confirms it with a lookup
 * in the opposite direction. Static helpers and checks compare layouts and detect same-priority
 * bindings that intersect.
 */
package com.miratra.svngitkit.core.internal;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsRef;
import com.miratra.svngitkit.core.operations.GsSvnUrl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.eclipse.jgit.util.CompareUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Fields are final and set once in the constructor; the lookup index reflects allBindings as it
 * stood when the constructor finished.
 */
public class GsRepositoryLayout {

	public static final String REMOTE_TAGS = "remote-tags";

	/** Prefix for SVN remote-tracking refs. */
	public static final String COMPLIANT_REMOTES_STRING = "refs/remotes/svn/";

	/** Prefix for SVN remote tags. */
	public static final String COMPLIANT_REMOTE_TAGS_STRING = "refs/remote-tags/svn/";

	/** Default remote git-svn */
	private static final String DEFAULT_REF = "git-svn";

	/**
	 * For first svn fetch.
	 */
	private static final GsBranchBinding INITIAL_FETCH_SPEC = new GsBranchBinding(":refs/remotes/" + DEFAULT_REF);

	private static final GsBranchBinding STANDARD_FETCH_SPEC = new GsBranchBinding("trunk:refs/remotes/trunk");
	private static final GsBranchBinding STANDARD_BRANCHES_SPEC = new GsBranchBinding("branches/*:refs/remotes/*");
	private static final GsBranchBinding STANDARD_TAGS_SPEC = new GsBranchBinding("tags/*:refs/remotes/tags/*");

	private static final GsBranchBinding COMPLIANT_FETCH_SPEC = new GsBranchBinding("trunk:refs/remotes/svn/trunk");
	private static final GsBranchBinding COMPLIANT_BRANCHES_SPEC = new GsBranchBinding("branches/*:refs/remotes/svn/*");
	private static final GsBranchBinding ALTERNATIVE_TAGS_SPEC = new GsBranchBinding("tags/*:refs/tags/*");
	private static final GsBranchBinding ALTERNATIVE_COMPLIANT_TAGS_SPEC = new GsBranchBinding("tags/*:refs/remote-tags/svn/*");

	private static final GsBranchBinding NATURAL_FETCH_SPEC = new GsBranchBinding("trunk:refs/remotes/svn/trunk");
	private static final GsBranchBinding NATURAL_BRANCHES_SPEC = new GsBranchBinding("branches/*:refs/remotes/svn/branches/*");
	private static final GsBranchBinding NATURAL_COMPLIANT_TAGS_SPEC = new GsBranchBinding("tags/*:refs/remote-tags/svn/tags/*");

	public static final GsRepositoryLayout STANDARD = new GsRepositoryLayout(
			STANDARD_FETCH_SPEC,
			STANDARD_BRANCHES_SPEC,
			STANDARD_TAGS_SPEC);

	public static final GsRepositoryLayout STANDARD_TAGS = new GsRepositoryLayout(
			STANDARD_FETCH_SPEC,
			STANDARD_BRANCHES_SPEC,
			ALTERNATIVE_TAGS_SPEC);

	public static final GsRepositoryLayout COMPLIANT = new GsRepositoryLayout(
			COMPLIANT_FETCH_SPEC,
			COMPLIANT_BRANCHES_SPEC,
			ALTERNATIVE_COMPLIANT_TAGS_SPEC);

	/**
	 * With branches and tags null, allBindings holds just the fetch binding, and toString reports
	 * the layout as "initial".
	 */
	public static final GsRepositoryLayout INITIAL = new GsRepositoryLayout(
			INITIAL_FETCH_SPEC,
			null,
			null);

	/**
	 * Unlike COMPLIANT, keeps the branches and tags segments inside the Git ref names; toString
	 * has no short name for it, so it prints through asString.
	 */
	public static final GsRepositoryLayout NATURAL_COMPLIANT_TAGS = new GsRepositoryLayout(
		NATURAL_FETCH_SPEC,
		NATURAL_BRANCHES_SPEC,
		NATURAL_COMPLIANT_TAGS_SPEC);

	/** Binding for master branch, or null */
	protected final GsBranchBinding fetchBinding;

	/** Binding for normal branches, or null */
	protected final GsBranchBinding branchesBinding;

	/** Binding for normal tags, or null */
	protected final GsBranchBinding tagsBinding;

	/** Bindings which aren't 'standard'. Might be null. */
	protected final List<GsBranchBinding> additionalBindings;

	/** Bindings for regular branches, tags, remote tags, etc */
	protected final List<GsBranchBinding> allBindings;

	/** SVN branches, which are forcibly excluded */
	protected final List<String> excludedBranches;

	/**
	 * The tries store positions in allBindings, so that list must not be reordered after
	 * construction.
	 */
	protected final Index index;

	/**
	 * Strips the leading slash from each URL path so that both prefixes are relative before
	 * delegating to the string overload.
	 */
	public static boolean fullyIncludes(@NotNull GsSvnUrl base1, @NotNull GsRepositoryLayout layout1,
										@NotNull GsSvnUrl base2, @NotNull GsRepositoryLayout layout2) {
		String prefix1 = GsPathUtil.removeLeadingSlash(base1.getPath());
		String prefix2 = GsPathUtil.removeLeadingSlash(base2.getPath());
		return fullyIncludes(prefix1, layout1, prefix2, layout2);
	}

	/**
	 * Returns true when every SVN pattern of layout2, prefixed by path2, is fully included in at
	 * least one SVN pattern of layout1 prefixed by path1; Git refs play no part. A layout2 with no
	 * bindings therefore yields true, and the first uncovered pattern ends the scan with false.
	 */
	public static boolean fullyIncludes(String path1, GsRepositoryLayout layout1,
										String path2, GsRepositoryLayout layout2) {
		Collection<GsBranchBinding> bindings1 = layout1.getAllBindings();
		Collection<GsBranchBinding> bindings2 = layout2.getAllBindings();
		// Fully "includes" if all patterns 2 are "included" to some pattern 1,
		// ie /b2/**/* is included in /b1/**/*
		for (GsBranchBinding binding2 : bindings2) {
			String pattern2 = GsPathUtil.concat(path2, binding2.getSvnBranch());
			boolean found = false;
			for (GsBranchBinding binding1 : bindings1) {
				String pattern1 = GsPathUtil.concat(path1, binding1.getSvnBranch());
				if (GsPathUtil.patternFullyIncludes(pattern1, pattern2)) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	/**
	 * The shorter overloads pass null for the extra bindings and the excluded branches.
	 */
	public GsRepositoryLayout(@Nullable GsBranchBinding fetchBinding,
							  @Nullable GsBranchBinding branchesBinding,
							  @Nullable GsBranchBinding tagsBinding) {
		this(fetchBinding, branchesBinding, tagsBinding, null);
	}

	public GsRepositoryLayout(@Nullable GsBranchBinding fetchBinding,
							  @Nullable GsBranchBinding branchesBinding,
							  @Nullable GsBranchBinding tagsBinding,
							  @Nullable List<GsBranchBinding> additionalBindings) {
		this(fetchBinding, branchesBinding, tagsBinding, additionalBindings, null);
	}

	/**
	 * allBindings is ordered fetch, branches, tags, then additional bindings; that position
	 * becomes the binding's index in both tries and breaks priority ties, so among equal
	 * priorities the earlier binding wins.
	 */
	public GsRepositoryLayout(@Nullable GsBranchBinding fetchBinding,
							  @Nullable GsBranchBinding branchesBinding,
							  @Nullable GsBranchBinding tagsBinding,
							  @Nullable List<GsBranchBinding> additionalBindings,
							  @Nullable List<String> excludedBranches) {
		this.fetchBinding = fetchBinding;
		this.branchesBinding = branchesBinding;
		this.tagsBinding = tagsBinding;
		// Kept by reference; allBindings copies its elements now, so later changes to the caller's
		// list do not reach lookups, though equals and hashCode still read it.
		this.additionalBindings = additionalBindings;

		allBindings = new ArrayList<GsBranchBinding>(3);
		if (fetchBinding != null) {
			allBindings.add(fetchBinding);
		}
		if (branchesBinding != null) {
			allBindings.add(branchesBinding);
		}
		if (tagsBinding != null) {
			allBindings.add(tagsBinding);
		}
		if (additionalBindings != null) {
			allBindings.addAll(additionalBindings);
		}

		// A null exclusion list becomes an empty one, so shouldExcludeSvnBranch can loop without a
		// null check.
		this.excludedBranches = excludedBranches == null ? Collections.<String>emptyList() : excludedBranches;
		// Index is an inner class that reads allBindings, so it can be built only after the list
		// is complete.
		index = new Index();
		index.build();
	}

	/**
	 * Throws on the first pair reported by findIntersectingBindingsPairWithinSamePriorities and
	 * names both bindings; a layout with no such pair passes without effect.
	 */
	public void checkForIntersections() throws GsException {
		final GsBranchBinding[] branchBindings = findIntersectingBindingsPairWithinSamePriorities();
		if (branchBindings != null) {
			throw new GsException("Cannot parse repository config: branch bindings " + branchBindings[0] + " and " + branchBindings[1] + " intersect");
		}
	}

	@Override
	public boolean equals(Object obj) {
		// Requires exactly the same class, so a subclass instance never equals a base instance
		// even when their bindings match.
		if (obj != null && obj.getClass() == getClass()) {
			final GsRepositoryLayout layout = (GsRepositoryLayout) obj;
			return CompareUtils.areEqual(fetchBinding, layout.fetchBinding)
					&& CompareUtils.areEqual(branchesBinding, layout.branchesBinding)
					&& CompareUtils.areEqual(tagsBinding, layout.tagsBinding)
					&& CompareUtils.areEqual(additionalBindings, layout.additionalBindings)
					&& CompareUtils.areEqual(allBindings, layout.allBindings)
					&& CompareUtils.areEqual(excludedBranches, layout.excludedBranches);
		}
		return false;
	}

	@Override
	public int hashCode() {
		// XOR of the field hashes, with null contributing zero; equal layouts have equal fields
		// and therefore equal hashes.
		int hashCode = 0;
		hashCode ^= fetchBinding != null ? fetchBinding.hashCode() : 0;
		hashCode ^= branchesBinding != null ? branchesBinding.hashCode() : 0;
		hashCode ^= tagsBinding != null ? tagsBinding.hashCode() : 0;
		hashCode ^= additionalBindings != null ? additionalBindings.hashCode() : 0;
		hashCode ^= allBindings != null ? allBindings.hashCode() : 0;
		hashCode ^= excludedBranches != null ? excludedBranches.hashCode() : 0;
		return hashCode;
	}

	@Nullable
	public GsBranchBinding getFetchBinding() {
		return fetchBinding;
	}

	@Nullable
	public GsBranchBinding getBranchesBinding() {
		return branchesBinding;
	}

	@Nullable
	public GsBranchBinding getTagsBinding() {
		return tagsBinding;
	}

	@Nullable
	public List<GsBranchBinding> getAdditionalBindings() {
		return additionalBindings;
	}

	@NotNull
	public List<String> getExcludedBranches() {
		return excludedBranches;
	}

	@NotNull
	public List<GsBranchBinding> getAllBindings() {
		return allBindings;
	}

	/**
	 * Obtain a git binding for a svn branch, path, uri, etc...
	 * <p>
	 * Works like cheked-out SVN root, i.e. can handle
	 * A/B/C where matches A/B/file, A/B/D (as prefix) or A/B (as <b>non-strict</b> prefix).
	 *
	 * @param svnBranch SVN branch or path, relative to **checkout root**
	 */
	@Nullable
	public GsBranchBinding bindingBySvnBranch(String svnBranch) {
		final GsBranchBinding result = bindingBySvnBranchNoDoubleCheck(svnBranch);
		if (result == null) {
			return null;
		}
		final GsBranchBinding doubleCheckBinding = bindingByGitBranchNoDoubleCheck(result.getGitRef());
		if (!result.equals(doubleCheckBinding)) {
			// Means there are some intersecting branch bindings.
			// E.g. for binding list
			//    trunk:refs/head/master
			//    *:refs/head/*
			// binding for branch svnRoot/trunk/foo
			//    `trunk:refs/head/master`
			// will found, but this result is weird. So lets check binding again,
			// but in backward order
			return null;
		}
		return result;
	}

	/**
	 * Mirrors bindingBySvnBranch: the binding found for the ref must lead back to itself when
	 * looked up by its SVN branch.
	 */
	@Nullable
	public GsBranchBinding bindingByGitBranch(GsRef ref) {
		final GsBranchBinding result = bindingByGitBranchNoDoubleCheck(ref);
		if (result == null) {
			return null;
		}
		final GsBranchBinding doubleCheckBinding = bindingBySvnBranchNoDoubleCheck(result.getSvnBranch());
		if (!result.equals(doubleCheckBinding)) {
			// Means there are some intersecting branch bindings.
			// E.g. for binding list
			//    trunk:refs/head/master
			//    *:refs/head/*
			// binding for ref refs/head/master
			//    `trunk:refs/head/master`
			// will found, but this result is weird. So lets check binding again,
			// but in backward order
			return null;
		}
		return result;
	}

	/**
	 * @param shortSvnBranch Short(i.e. relative to cut prefix) svn branch/path **without leading**.
	 * Example: if `/trunk` is bound with `refs/head/master`:
	 * `shortName=null` for `trunk`, `shortName=bar` for `trunk/bar``.
	 */
	@Nullable
	public GsBranchBinding bindingByShortSvnBranch(@NotNull String shortSvnBranch) {
		// The forward step uses the linear short-name scan over allBindings instead of the index;
		// the reverse check still goes through the Git trie.
		final GsBranchBinding result = bindingByShortSvnBranchNoDoubleCheck(shortSvnBranch);
		if (result == null) {
			return null;
		}
		final GsBranchBinding doubleCheckBinding = bindingByGitBranchNoDoubleCheck(result.getGitRef());
		if (!result.equals(doubleCheckBinding)) {
			// See comment at bindingBySvnBranch()
			return null;
		}
		return result;
	}

	/**
	 * Returns the supported path/branch binding, trying the parent paths, if the specific one does not match.
	 */
	@Nullable
	public GsBranchBinding bindingBySvnPath(String path) {
		// Moves up one parent at a time, ending with the empty path, which is tried once before
		// null is returned; for branches/foo/src it tries branches/foo/src, then branches/foo,
		// then branches, then the empty path, and stops at the first binding found.
		for (;;) {
			final GsBranchBinding branchBinding = bindingBySvnBranch(path);
			if (branchBinding != null) {
				return branchBinding;
			}
			if (path.length() == 0) {
				return null;
			}
			path = GsPathUtil.getParent(path);
		}
	}

	@NotNull
	public String shortestSvnBranchName(@NotNull String svnBranch) {
		// Precondition: the full branch must resolve through bindingBySvnBranch; otherwise
		// GsAssert fails with the layout in its message.
		GsAssert.assertTrue(bindingBySvnBranch(svnBranch) != null,
				"SVN branch " + svnBranch + " contradicts the layout " + toString());
		// swnBranch from underlying svnkit is relative to checkout root,
		// so for standard-layout we have '/trunk', '/branches/foo',
		// '/tags/bar', etc.

		final Iterable<String> pathElements = GsPathUtil.walkPathElements(svnBranch);
		// Inserting each element at the front reverses the path, so the loop below can grow
		// suffixes starting from the last element.
		final LinkedList<String> pathElementsList = new LinkedList<String>();
		for (String pathElement : pathElements) {
			pathElementsList.add(0, pathElement);
		}
		// Builds ever longer suffixes; for branches/foo it tries foo, then branches/foo, and
		// returns the first one whose short lookup maps back to the full svnBranch. If none does,
		// the input is returned unchanged.
		String svnBranchToTry = "";
		for (String pathElement : pathElementsList) {
			svnBranchToTry = GsPathUtil.concat(pathElement, svnBranchToTry);
			// `svnBranchToTry` is short!
			final GsBranchBinding branchBinding = bindingByShortSvnBranch(svnBranchToTry);
			if (branchBinding != null) {
				if (svnBranch.equals(branchBinding.getSvnBranch())) {
					return svnBranchToTry;
				}
			}
		}
		return svnBranch;
	}

	@Nullable
	public GsBranchBinding[] findIntersectingBindingsPairWithinSamePriorities() {
		// Only the first pair in scan order is reported; null means no conflict was found.
		final List<GsBranchBinding[]> pairs = findAllIntersectingBindingsPairsWithinSamePriorities();
		return pairs.size() == 0 ? null : pairs.get(0);
	}

	@NotNull
	public List<GsBranchBinding[]> findAllIntersectingBindingsPairsWithinSamePriorities() {
		List<GsBranchBinding[]> pairs = new ArrayList<GsBranchBinding[]>();
		final GsBranchBinding fetchBinding = getFetchBinding();
		final List<GsBranchBinding> allBindings = getAllBindings();
		// The inner loop stops when it reaches binding1 by identity, so each unordered pair is
		// checked once, and binding2 always comes earlier in allBindings than binding1.
		for (final GsBranchBinding binding1 : allBindings) {
			for (final GsBranchBinding binding2 : allBindings) {
				if (binding1 == binding2) {
					break;
				}
				// ex: "trunk/**/*" and "*/**/*" with same "-A" priority, not allowed
				if (GsBranchBinding.PRIORITY_COMPARATOR.compare(binding1, binding2) == 0
						&& GsBranchBinding.intersect(binding1, binding2)) {
					// master while fetch is ok
					if (fetchBinding != null && (fetchBinding.equals(binding1) || fetchBinding.equals(binding2))) {
						// Skipped pairs are not recorded, so the fetch binding, matched with
						// equals, may overlap an equal-priority rule without being reported.
						continue;
					}
					pairs.add(new GsBranchBinding[]{binding1, binding2});
				}
			}
		}
		return pairs;
	}

	/**
	 * Returns true as soon as one binding's SVN pattern passes patternAncestorMatches for path
	 * with the given strictness, and false for a layout with no bindings.
	 */
	public boolean anyAncestorMaybeMatches(@NotNull String path, boolean strict) {
		for (final GsBranchBinding allBinding : getAllBindings()) {
			if (GsPathUtil.patternAncestorMatches(allBinding.getSvnBranch(), path, strict)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A single-branch layout has exactly one binding, and that binding is not a wildcard; with no
	 * bindings at all, get(0) throws IndexOutOfBoundsException.
	 */
	public boolean isSingleBranchLayout() {
		final List<GsBranchBinding> allBindings = getAllBindings();
		if (allBindings.size() > 1) {
			return false;
		}
		final GsBranchBinding branchBinding = allBindings.get(0);
		return !branchBinding.isWildcard();
	}

	@Override
	public String toString() {
		// Compares identity with the preset constants, so an equal but separately built layout,
		// like NATURAL_COMPLIANT_TAGS, is printed through asString.
		if (STANDARD == this) {
			return "standard";
		} else if (COMPLIANT == this) {
			return "compliant";
		} else if (INITIAL == this) {
			return "initial";
		} else if (STANDARD_TAGS == this) {
			return "standard-tags";
		} else {
			return asString();
		}
	}

	/**
	 * Writes each binding followed by ';', then each excluded pattern as
	 * excludedBranches=<pattern>;, so two bindings and one exclusion give three ';'-terminated
	 * entries.
	 */
	public String asString() {
		final StringBuilder stringBuilder = new StringBuilder();
		for (GsBranchBinding branchBinding : allBindings) {
			stringBuilder.append(branchBinding);
			stringBuilder.append(';');
		}
		if (excludedBranches != null) {
			for (String excludedBranch : excludedBranches) {
				stringBuilder.append("excludedBranches=");
				stringBuilder.append(excludedBranch);
				stringBuilder.append(';');
			}
		}
		return stringBuilder.toString();
	}

	/**
	 * @param svnBranch Branch name or path, e.g. 'trunk', 'branches/foo' or
	 * 'not/plain/path'
	 */
	@Nullable
	private GsBranchBinding bindingBySvnBranchNoDoubleCheck(@NotNull String svnBranch) {
		// Candidates arrive from the index sorted by priority and the first match decides; if its
		// SVN branch is excluded, the lookup returns null without trying lower-priority
		// candidates.
		final Iterable<GsBranchBinding> matchedSvnBindings = index.getBindingsBySvnBranch(svnBranch);
		for (GsBranchBinding branchBinding : matchedSvnBindings) {
			final GsBranchBinding result = branchBinding.fromSvnBranchIfMatches(svnBranch);
			if (result != null) {
				if (shouldExcludeSvnBranch(result.getSvnBranch())) {
					return null;
				}
				return result;
			}
		}
		return null;
	}

	@Nullable
	private GsBranchBinding bindingByGitBranchNoDoubleCheck(GsRef ref) {
		// Applies the same first-match rule as the SVN lookup, using the Git trie; exclusion is
		// still judged on the SVN branch of the matched binding.
		final Iterable<GsBranchBinding> matchedGitBindings = index.getBindingsByGitBranch(ref);
		for (GsBranchBinding branchBinding : matchedGitBindings) {
			final GsBranchBinding result = branchBinding.fromGitRefIfMatches(ref);
			if (result != null) {
				if (shouldExcludeSvnBranch(result.getSvnBranch())) {
					return null;
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * @param shortSvnBranch Short(i.e. relative to cut prefix) svn branch/path - without leading '/'!
	 * Example: if `/trunk` is bound with `refs/head/master`:
	 * `shortName=null` for `trunk`, `shortName=bar` for `trunk/bar`.
	 */
	@Nullable
	private GsBranchBinding bindingByShortSvnBranchNoDoubleCheck(@NotNull String shortSvnBranch) {
		// Scans allBindings in constructor order rather than by priority, so an earlier binding
		// wins even when a later one has higher priority.
		for (GsBranchBinding branchBinding : getAllBindings()) {
			final GsBranchBinding result = branchBinding.fromSvnBranchIfMatchesShort(shortSvnBranch);
			if (result != null) {
				if (shouldExcludeSvnBranch(result.getSvnBranch())) {
					return null;
				}
				return result;
			}
		}
		return null;
	}

	/**
	 * Each excluded entry is used as a path pattern, and a single match is enough to exclude the
	 * branch.
	 */
	private boolean shouldExcludeSvnBranch(@NotNull String svnBranch) {
		for (String excludedBranch : getExcludedBranches()) {
			if (GsBranchBinding.matchPathPattern(excludedBranch, svnBranch)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Node of a path-element trie; bindingIndices is the allBindings position of a pattern that
	 * ends here, or -1, and maxDepth is set only on the root.
	 */
	private static class Tree {

		/**
		 * Literal names and the bare '*' element, both fetched directly by key during matching.
		 */
		private final Map<String, Tree> nameToChild = new HashMap<String, Tree>();
		/**
		 * Wildcard elements other than '*', which must be tested one by one with
		 * matchSingleAsteriskPattern.
		 */
		private final Map<String, Tree> otherPatternToChild = new HashMap<String, Tree>();
		private int bindingIndices = -1;
		private int asterisksNumber = -1;
		private int maxDepth = -1;
	}

	/**
	 * Holds one trie over SVN patterns and one over Git ref names; both use allBindings positions,
	 * so a node in either trie points at the same binding.
	 */
	private class Index {

		/**
		 * Sorts nodes by binding priority, then by allBindings position, so equal priorities keep
		 * constructor order; subtracting two non-negative ints cannot overflow.
		 */
		private Comparator PRIORITY_COMPARATOR = new Comparator<Tree>() {
			@Override
			public int compare(Tree tree1, Tree tree2) {
				int priorityDifference = GsBranchBinding.PRIORITY_COMPARATOR.compare(
						allBindings.get(tree1.bindingIndices),
						allBindings.get(tree2.bindingIndices));
				if (priorityDifference != 0) return priorityDifference;
				return tree1.bindingIndices - tree2.bindingIndices;
			}
		};

		private Tree svnTree;
		private Tree gitTree;

		/**
		 * Each binding goes into both tries under the same position.
		 */
		public void build() {
			for (int index = 0; index < allBindings.size(); index++) {
				final GsBranchBinding binding = allBindings.get(index);
				final int asterisksNumber = binding.getAsterisksNumber();
				final String svnBranch = binding.getSvnBranch();
				final String gitBranch = binding.getGitRef().getName();
				svnTree = putIntoTree(svnTree, svnBranch, index, asterisksNumber);
				gitTree = putIntoTree(gitTree, gitBranch, index, asterisksNumber);
			}
		}

		public Iterable<GsBranchBinding> getBindingsBySvnBranch(String svnBranch) {
			return getMatchedBindings(svnBranch, svnTree);
		}

		public Iterable<GsBranchBinding> getBindingsByGitBranch(GsRef gitRef) {
			return getMatchedBindings(gitRef.getName(), gitTree);
		}

		private List<GsBranchBinding> getBindings(List<Tree> trees) {
			List<GsBranchBinding> branchBindings = new ArrayList<GsBranchBinding>();
			for (Tree tree : trees) {
				branchBindings.add(allBindings.get(tree.bindingIndices));
			}
			return branchBindings;
		}

		/**
		 * Creates the root on first insert, walks or creates one node per path element, and marks
		 * the last node with the binding position; a later binding with an identical pattern
		 * overwrites the earlier one's position. The root's maxDepth tracks the deepest pattern so
		 * that lookups can size their node stack.
		 */
		private Tree putIntoTree(Tree rootTree, String branch, int index, int asterisksNumber) {
			if (rootTree == null) {
				rootTree = new Tree();
			}
			Tree childTree = rootTree;

			final Iterable<String> pathElements = GsPathUtil.walkPathElements(branch);
			for (String pathElement : pathElements) {
				// '*' stays in nameToChild so it can be fetched directly, while partial wildcards
				// go to otherPatternToChild.
				Map<String, Tree> childrenStorage = (!"*".equals(pathElement) && GsPathUtil.isWildcard(pathElement))
						? childTree.otherPatternToChild
						: childTree.nameToChild;
				Tree tempTree = childrenStorage.get(pathElement);
				if (tempTree == null) {
					tempTree = new Tree();
					childrenStorage.put(pathElement, tempTree);
				}
				childTree = tempTree;
			}
			childTree.bindingIndices = index;
			childTree.asterisksNumber = asterisksNumber;

			rootTree.maxDepth = Math.max(rootTree.maxDepth, GsPathUtil.getDepth(branch));

			return rootTree;
		}

		@NotNull
		private List<GsBranchBinding> getMatchedBindings(@NotNull String branch, @NotNull Tree tree) {
			final int depth = GsPathUtil.getDepth(branch);
			// state holds the current node at each depth and is sized by the deepest pattern,
			// which is enough because recursion writes state[offset + 1] only when a child exists.
			final Tree[] state = new Tree[tree.maxDepth + 1];
			state[0] = tree;
			final String[] pathElements = new String[depth];

			final Iterator<String> pathElementsIterator = GsPathUtil.walkPathElements(branch).iterator();

			for (int i = 0; i < depth; i++) {
				final String pathElement = pathElementsIterator.next();
				pathElements[i] = pathElement;
			}

			// rule has priority <=> rule has not wildcards names or matches exactly
			// find rules with priority. if exists <=> find best rule and add it to the result
			// if we find path which is prefix of rule however and a rule has wildcards in path
			// we should return no rules.
			// prefix - it is when the pattern is shorter than given name:
			// pattern: a/b/c/d
			// name: a/b/c
			// at first we should find match without prefix and then (if we find it) match with prefix
			// (not vice versa)
			final List<Tree> matchedTrees = new ArrayList<Tree>();
			final List<Tree> matchedParentTrees = new ArrayList<Tree>();
			final List<Tree> matchedChildrenTrees = new ArrayList<Tree>();
			final boolean isLeaf = appendMatchedTrees(state, pathElements, 0, matchedTrees, matchedParentTrees, matchedChildrenTrees);
			// The callers' first-match loops rely on this priority order.
			Collections.sort(matchedTrees, PRIORITY_COMPARATOR);
			final List<GsBranchBinding> matchedBindings = getBindings(matchedTrees);

			// Order of precedence: a non-wildcard child rule empties the result, then an exact
			// same-depth rule wins alone, then an exact parent empties the result, and a name that
			// is only a prefix gets nothing. For refs/remotes under STANDARD, the exact trunk rule
			// below it makes the result empty.
			final boolean hasExactChild = findExactRule(getBindings(matchedChildrenTrees)) != null;
			if (hasExactChild) return Collections.emptyList();

			final GsBranchBinding branchBinding = findExactRule(matchedBindings);
			final boolean isExact = branchBinding != null;
			if (isExact) return Collections.singletonList(branchBinding);

			final boolean hasExactParent = findExactRule(getBindings(matchedParentTrees)) != null;
			if (hasExactParent) return Collections.emptyList();

			// isLeaf is false when the node reached for the name has children, that is, when the
			// name is a prefix of longer patterns.
			if (!isLeaf) {
				return Collections.emptyList();
			}

			return matchedBindings;
		}

		@Nullable
		private GsBranchBinding findExactRule(@NotNull List<GsBranchBinding> matchedBindings) {
			for (GsBranchBinding matchedBinding : matchedBindings) {
				if (!matchedBinding.isWildcard()) {
					return matchedBinding;
				}
			}
			return null;
		}

		/**
		 * Walks the trie recursively: offset counts the name elements consumed, and state[offset]
		 * is the node reached. Returns whether the nodes reached at the name's full depth have no
		 * children.
		 */
		private boolean appendMatchedTrees(@NotNull Tree[] state, @NotNull String[] pathElements, int offset,
										   @NotNull List<Tree> matchedTrees, @NotNull List<Tree> matchedParentTrees, @NotNull List<Tree> matchedChildrenTrees) {

			// When the name is fully consumed, the node counts as a match only if it carries a
			// binding and has no children; otherwise every descendant is visited with offset past
			// the name length so that child rules are collected.
			if (offset == pathElements.length) {
				final Tree leaf = state[offset];
				final boolean isLeaf = leaf.nameToChild.size() == 0 && leaf.otherPatternToChild.size() == 0;

				final int bindingIndices = leaf.bindingIndices;
				if (bindingIndices >= 0 && isLeaf) {
					matchedTrees.add(leaf);
				}

				if (!isLeaf) {
					for (Map.Entry<String, Tree> entry : leaf.nameToChild.entrySet()) {
						final Tree childTree = entry.getValue();
						state[offset + 1] = childTree;
						appendMatchedTrees(state, pathElements, offset + 1, matchedTrees, matchedParentTrees, matchedChildrenTrees);
					}
					for (Map.Entry<String, Tree> entry : leaf.otherPatternToChild.entrySet()) {
						final Tree childTree = entry.getValue();
						state[offset + 1] = childTree;
						appendMatchedTrees(state, pathElements, offset + 1, matchedTrees, matchedParentTrees, matchedChildrenTrees);
					}
				}

				return isLeaf;
			} else if (offset < pathElements.length) {
				// While still inside the name, a childless node with a binding is a shorter
				// pattern that ended early, so it is recorded as a parent before matching
				// continues below.
				final Tree parentTrees = state[offset];
				final boolean isLeaf = parentTrees.nameToChild.size() == 0 && parentTrees.otherPatternToChild.size() == 0;

				final int bindingIndices = parentTrees.bindingIndices;
				if (bindingIndices >= 0 && isLeaf) {
					matchedParentTrees.add(parentTrees);
				}
			} else if (offset > pathElements.length) {
				// Below the name, every node with a binding is recorded as a child rule, and the
				// walk continues through all descendants whatever their names.
				final Tree childTrees = state[offset];

				final int bindingIndices = childTrees.bindingIndices;
				if (bindingIndices >= 0) {
					matchedChildrenTrees.add(childTrees);
				}

				for (Map.Entry<String, Tree> entry : childTrees.nameToChild.entrySet()) {
					final Tree childTree = entry.getValue();
					state[offset + 1] = childTree;
					appendMatchedTrees(state, pathElements, offset + 1, matchedTrees, matchedParentTrees, matchedChildrenTrees);
				}
				for (Map.Entry<String, Tree> entry : childTrees.otherPatternToChild.entrySet()) {
					final Tree childTree = entry.getValue();
					state[offset + 1] = childTree;
					appendMatchedTrees(state, pathElements, offset + 1, matchedTrees, matchedParentTrees, matchedChildrenTrees);
				}
				// Child subtrees never make the name a leaf.
				return false;
			}

			// Candidates are tried in order: the literal child, then '*', then each partial
			// wildcard whose pattern matches this element. A later candidate is visited only while
			// every earlier one has reported a leaf.
			boolean isLeaf = true;

			final Tree tree = state[offset];
			final Tree exactChild = tree.nameToChild.get(pathElements[offset]);
			if (exactChild != null) {
				state[offset + 1] = exactChild;
				isLeaf = isLeaf && appendMatchedTrees(state, pathElements, offset + 1, matchedTrees, matchedParentTrees, matchedChildrenTrees);
			}
			final Tree asteriskChild = tree.nameToChild.get("*");
			if (asteriskChild != null) {
				state[offset + 1] = asteriskChild;
				isLeaf = isLeaf && appendMatchedTrees(state, pathElements, offset + 1, matchedTrees, matchedParentTrees, matchedChildrenTrees);
			}
			for (Map.Entry<String, Tree> entry : tree.otherPatternToChild.entrySet()) {
				final String pattern = entry.getKey();
				final Tree otherChild = entry.getValue();
				if (GsPathUtil.matchSingleAsteriskPattern(pattern, pathElements[offset]) != null) {
					state[offset + 1] = otherChild;
					isLeaf = isLeaf && appendMatchedTrees(state, pathElements, offset + 1, matchedTrees, matchedParentTrees, matchedChildrenTrees);
				}
			}

			return isLeaf;
		}
	}
}
