/*
 * Works out a repository layout that maps Subversion paths under a location to Git refs for trunk,
 * branches, tags and shelves, using only queries to a history provider. generate() first settles
 * nested branch paths by dropping one side of each nested set. It then groups the remaining paths
 * by segment count into wildcard patterns and sorts each pattern into trunk, a wildcard candidate
 * of some kind, or per-branch explicit records. It keeps the most recently changed candidate of
 * each kind and fills gaps with default patterns that match nothing yet. Finally it derives Git
 * refs for the explicit records, renames clashing refs and builds the layout. The results live in
 * fields, so getLayout() and getExcludedPaths() return null until a generate() call has completed.
 */
package org.tmatesoft.translator.history.generator;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.operations.GsBranchBinding;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Pattern;

import org.tmatesoft.svn.core.internal.util.SVNPathUtil;
import org.tmatesoft.translator.history.TsSubversionEventProducer;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.repository.TsRepositoryLayout;
import org.tmatesoft.translator.util.TsException;

/**
 * Event producer: a run reports its start and completion through inherited callbacks and calls
 * checkCancelled() between costly steps, so it can be stopped partway.
 */
public class TsRepositoryLayoutGenerator extends TsSubversionEventProducer {
    /**
     * Every repository fact used here comes from this provider: branches under the location, paths
     * a pattern matches, presence at the latest revision, revision counts and latest revisions.
     */
    private final TsSubversionHistoryProvider history;
    private final TsLayoutPath trunk;
    /**
     * Root that branch discovery starts from. Its segment count is the lowest index where a
     * wildcard may be placed, and its string is cut off the front of paths when mappings and
     * excluded paths are made relative.
     */
    private final TsLayoutPath location;
    /**
     * Stays null until generate() runs to the end; a failed run leaves the value of any earlier
     * run.
     */
    private TsRepositoryLayout layout;
    /**
     * Relative paths inside kept branches that were themselves branches; set only at the very end
     * of generate().
     */
    private Collection<String> excludedPaths;

    public TsRepositoryLayoutGenerator(TsLayoutPath locationPath, TsLayoutPath trunkPath, TsSubversionHistoryProvider history) {
        super();
        this.history = history;
        this.location = locationPath;
        this.trunk = trunkPath;
    }

    public void generate() throws TsException {
        // Runs the full generation with the default thresholds.
        this.generate(TsRepositoryLayoutGeneratorOptions.DEFAULT);
    }

    public void generate(TsRepositoryLayoutGeneratorOptions options) throws TsException {
        checkCancelled();

        configurationLayoutGenerationStarted();
        TsLogger.getLogger().info("Layout generation started");
        TsLogger.getLogger().info("location: %s", this.location);
        TsLogger.getLogger().info("trunk: %s", this.trunk);

        // Kept sorted and free of duplicates by the Subversion path comparator. excludeNestedPaths
        // fills it, and it is stored in excludedPaths when generation ends.
        final Collection<String> excludedRelativePaths = new TreeSet<String>(SVNPathUtil.PATH_COMPARATOR);

        TsLayoutPathSet allBranchesWithNested = this.history.getAllBranchesWithin(this.location);
        TsLogger.getLogger().info("all known branches (%s):", allBranchesWithNested.size());
        for (TsLayoutPath branchPath : allBranchesWithNested.paths()) {
            TsLogger.getLogger().info("  %s", branchPath);
        }
        // From here on, no branch path in the set lies inside another. For each nested set either
        // the parent or the children are removed, and the removed children are recorded as
        // relative paths.
        final TsLayoutPathSet allBranches = this.excludeNestedPaths(allBranchesWithNested, excludedRelativePaths);
        TsLogger.getLogger().info("number of known branches without nested: %s", allBranches.size());
        if (!excludedRelativePaths.isEmpty()) {
            TsLogger.getLogger().info("excluded paths (resolved nested branches) (%s):", excludedRelativePaths.size());
            for (String excludedPath : excludedRelativePaths) {
                TsLogger.getLogger().info("  %s", excludedPath);
            }
        }

        // The map is a TreeMap, so the loop below visits patterns in sorted order. This matters
        // because findParentPattern only sees patterns accepted earlier in that order.
        final Map<TsLayoutPath, TsLayoutPathSet> naivePatterns = this.groupByPatterns(allBranches);
        // Any of these may stay null through the loop. Trunk gets a default afterwards; the other
        // three may only get one when trunk differs from location.
        TsRepositoryLayoutRecord trunkRecord = null, branchesRecord = null, tagsRecord = null, shelvesRecord = null;
        Collection<TsRepositoryLayoutRecord> explicitRecords = new ArrayList<TsRepositoryLayoutRecord>();
        // Wildcard records that pass the acceptance test are queued here by kind; after sorting,
        // only the first of each list becomes the main record and the rest turn into explicit
        // records.
        List<TsRepositoryLayoutRecord> refsHeadsCandidates = new ArrayList<TsRepositoryLayoutRecord>(),
                refsTagsCandidates = new ArrayList<TsRepositoryLayoutRecord>(),
                refsShelvesCandidates = new ArrayList<TsRepositoryLayoutRecord>();

        TsLogger.getLogger().info("suggested branches patterns:");
        for (TsLayoutPath pattern : naivePatterns.keySet()) {
            TsLayoutPathSet branches = naivePatterns.get(pattern);
            if (branches.size() > 1) {
                TsLogger.getLogger().info("  %s (maps %s branches)", pattern, branches.size());
            } else {
                TsLogger.getLogger().info("  %s", pattern, branches.size());
            }
        }

        TsLogger.getLogger().info("processing patterns:");
        List<TsLayoutPath> patternsList = new ArrayList<TsLayoutPath>();
        for (TsLayoutPath pattern : naivePatterns.keySet()) {
            checkCancelled();

            TsLayoutPathSet branches = naivePatterns.get(pattern);

            // this may happen when there is solely wildcard directory pattern
            if (pattern.isPattern() && branches.paths().contains(this.trunk)) {
                TsLogger.getLogger().info("  pattern '%s' modified: includes trunk branch", pattern);

                trunkRecord = this.createTrunkRecord(this.trunk);
                TsLogger.getLogger().info("    pattern '%s': trunk", pattern);

                branches = branches.removePaths(new TsLayoutPathSet().addPath(this.trunk));

                // This record is only used to read the branch names at the wildcard position. In
                // the example, the names after removing trunk are {feature, master}, so /master is
                // pulled out as an explicit record, because refs/heads/master is already taken by
                // trunk.
                TsRepositoryLayoutRecord record = this.createImplicitBranchRecord(pattern, branches, allBranches);
                if (record.getSubversionNames().contains("master")) {
                    TsLayoutPath masterRemap = pattern.replaceSegment(pattern.indexOfWildcard(), "master");
                    explicitRecords.add(this.createExplicitBranchRecord(masterRemap));
                    TsLogger.getLogger().info("    pattern '%s': explicit mapping", masterRemap);

                    branches = branches.removePaths(new TsLayoutPathSet().addPath(masterRemap));
                }

                // If nothing but trunk (and master) was matched, there is no wildcard left to
                // build. Otherwise the code falls through to the general wildcard handling below
                // with the reduced set.
                if (branches.paths().isEmpty()) {
                    continue;
                }
            }

            if (pattern.isPattern()) {
                // Four outcomes follow: dissect because the pattern overlaps an accepted parent
                // pattern; dissect because it matches too many non-branches; accept as a
                // candidate; or dissect because the branches are few and none of them still exist.
                TsRepositoryLayoutRecord record = this.createImplicitBranchRecord(pattern, branches, allBranches);

                // Overlapping wildcards at the same index would map the same paths twice. The
                // later pattern is therefore broken into one explicit record per branch.
                TsLayoutPath parentPattern = this.findParentPattern(patternsList, pattern);
                if (parentPattern != null) {
                    TsLogger.getLogger().info("  pattern '%s' dissected: ambigous with '%s'", pattern, parentPattern);
                    for (TsLayoutPath branch : branches.paths()) {
                        explicitRecords.add(this.createExplicitBranchRecord(branch));
                        TsLogger.getLogger().info("    branch '%s': explicit mapping", branch);
                    }
                } else if (record.excludedSubversionBranches.size() >= record.matchedSubversionPaths.size()) {
                    TsLogger.getLogger().info("  pattern '%s' dissected: maps more non-branches (%s), than branches (%s)", pattern, record.excludedSubversionBranches.size(), record.matchedSubversionPaths.size());
                    for (TsLayoutPath branch : branches.paths()) {
                        explicitRecords.add(this.createExplicitBranchRecord(branch));
                        TsLogger.getLogger().info("    branch '%s': explicit mapping", branch);
                    }
                } else if ((record.excludedSubversionBranches.size() == 0 && this.mightBeShelf(pattern))
                        || this.getNumberOfExistingBranches(record.matchedSubversionPaths) != 0
                        || record.matchedSubversionPaths.size() >= options.getMinimalNumberOfMissingBranchesEligibleForWildcard()) {
                    TsLogger.getLogger().info("  pattern '%s': includes %s branches, excludes %s non-branches", pattern, record.matchedSubversionPaths.size(), record.excludedSubversionBranches.size());
                    // The kind is decided in a fixed order: shelves first, then a segment ending
                    // in tags, and otherwise a heads branch.
                    if (record.excludedSubversionBranches.size() == 0  && this.mightBeShelf(pattern)) {
                        TsLogger.getLogger().info("    default shelves candidate");
                        refsShelvesCandidates.add(record);
                    } else if (this.mightBeTag(pattern)) {
                        TsLogger.getLogger().info("    default tags candidate");
                        refsTagsCandidates.add(record);
                    } else {
                        TsLogger.getLogger().info("    default branches candidate");
                        refsHeadsCandidates.add(record);
                    }
                    // Only accepted patterns are kept, so later patterns are checked for overlap
                    // against these alone.
                    patternsList.add(pattern);
                } else {
                    // Every branch is gone at the latest revision and the count is below the
                    // option's threshold, so a wildcard would mostly describe history. Each branch
                    // is mapped on its own instead.
                    TsLogger.getLogger().info("  pattern '%s' dissected: none of the mapped branches present at latest revision and total number of mapped branches is small (%s).", pattern, record.matchedSubversionPaths.size());
                    for (TsLayoutPath branch : branches.paths()) {
                        explicitRecords.add(this.createExplicitBranchRecord(branch));
                        TsLogger.getLogger().info("    branch '%s': explicit mapping", branch);
                    }
                }
            } else if(pattern.equals(this.trunk)) {
                trunkRecord = this.createTrunkRecord(this.trunk);
                TsLogger.getLogger().info("  pattern '%s': trunk", pattern);
            } else {
                // A non-wildcard path that is not trunk is a single branch that could not share a
                // pattern, so it gets its own mapping.
                explicitRecords.add(this.createExplicitBranchRecord(pattern));
                TsLogger.getLogger().info("  pattern '%s': explicit mapping", pattern);
            }
        }

        if (trunkRecord == null) {
            // createDefaultRecord appends each candidate to location: first the trunk string, then
            // that string with _1, _2, … added. The first one with no matched paths becomes the
            // trunk pattern, mapped to refs/heads/master.
            trunkRecord = this.createDefaultRecord("/refs/heads/master", new String[] { trunk.toString(), this.trunk.toString() + "_%s",  });
            TsLogger.getLogger().info("no trunk record created while processing patterns");
            TsLogger.getLogger().info("trunk record created: %s:%s", trunkRecord.subversionPattern, trunkRecord.gitPattern);
        }

        // sort possible branches records by relevance (youngest revision first)
        TsLogger.getLogger().info("ordering records candidates");
        // BranchesComparator puts the record with the highest latest revision first, so index 0 of
        // each list is the most recently changed pattern.
        Collections.sort(refsHeadsCandidates, new BranchesComparator());
        Collections.sort(refsTagsCandidates, new BranchesComparator());
        Collections.sort(refsShelvesCandidates, new BranchesComparator());
        TsLogger.getLogger().info("records candidates ordered");

        if (refsShelvesCandidates.size() > 0) {
            shelvesRecord = refsShelvesCandidates.remove(0);
            shelvesRecord.gitPattern = new TsLayoutPath("/refs/shelves/*");
            for (TsRepositoryLayoutRecord record : refsShelvesCandidates) {
                // all extra shelves patterns become explicit mappings
                record.name = "branches";
            }
            TsLogger.getLogger().info("shelves candidate selected: %s:%s", shelvesRecord.subversionPattern, shelvesRecord.gitPattern);
            explicitRecords.addAll(refsShelvesCandidates);
        }
        if (refsHeadsCandidates.size() > 0) {
            branchesRecord = refsHeadsCandidates.remove(0);
            branchesRecord.gitPattern = new TsLayoutPath("/refs/heads/*");
            for (TsRepositoryLayoutRecord record : refsHeadsCandidates) {
                // all extra branches patterns become explicit mappings
                record.name = "branches";
            }
            TsLogger.getLogger().info("branches candidate selected: %s:%s", branchesRecord.subversionPattern, branchesRecord.gitPattern);
            explicitRecords.addAll(refsHeadsCandidates);
        }
        if (refsTagsCandidates.size() > 0) {
            tagsRecord = refsTagsCandidates.remove(0);
            tagsRecord.gitPattern = new TsLayoutPath("/refs/tags/*");
            for (TsRepositoryLayoutRecord record : refsTagsCandidates) {
                // all extra tags patterns become explicit mappings
                record.name = "tags";
            }
            TsLogger.getLogger().info("tags candidate selected: %s:%s", tagsRecord.subversionPattern, tagsRecord.gitPattern);
            explicitRecords.addAll(refsTagsCandidates);
        }

        // A Subversion branch named master under the main branches wildcard would land on
        // refs/heads/master, which belongs to trunk. It is split into an explicit record, and the
        // naming loop turns a bare /master into /master_branch.
        if (branchesRecord != null && branchesRecord.getSubversionNames().contains("master")) {
            // branch named 'master' gets an explicit mapping
            TsLayoutPath masterBranch = branchesRecord.subversionPattern.replaceSegment(branchesRecord.subversionPattern.indexOfWildcard(), "master");
            explicitRecords.add(this.createExplicitBranchRecord(masterBranch));
            // Removing it from the matched paths keeps getGitPaths() from producing
            // refs/heads/master for this record during conflict resolution.
            branchesRecord.matchedSubversionPaths = branchesRecord.matchedSubversionPaths.removePaths(new TsLayoutPathSet().addPath(masterBranch));
            TsLogger.getLogger().info("branch '%s': explicit mapping as trunk sibling named 'master'", masterBranch);
        }

        // Defaults for missing kinds are only made when trunk sits below location. When trunk
        // equals location, any missing shelves, branches or tags record stays null and is left out
        // of the layout.
        if (!this.trunk.equals(this.location)) {
            // location is trunk's parent
            TsLayoutPath relativeTrunk = this.trunk.subpath(this.location.segmentsCount());
            // we will take all others segments starting from second as a suffix
            final String suffix = (relativeTrunk.segmentsCount() > 1) ? relativeTrunk.subpath(1).toString() : "";
            if (shelvesRecord == null) {
                shelvesRecord = this.createDefaultRecord(
                        "/refs/shelves/*",
                        new String[] {
                            "/shelves/*" + suffix,
                            "/git_shelves/*" + suffix,
                            "/git_shelves_%s/*" + suffix
                        }
                );
                TsLogger.getLogger().info("shelves candidate created: %s:%s", shelvesRecord.subversionPattern, shelvesRecord.gitPattern);
            }
            if (branchesRecord == null) {
                branchesRecord = this.createDefaultRecord(
                        "/refs/heads/*",
                        new String[]{
                                "/branches/*" + suffix,
                                "/git_branches/*" + suffix,
                                "/git_branches_%s/*" + suffix
                        }
                );
                TsLogger.getLogger().info("branches candidate created: %s:%s", branchesRecord.subversionPattern, branchesRecord.gitPattern);
            }
            if (tagsRecord == null) {
                tagsRecord = createDefaultRecord(
                        "/refs/tags/*",
                        new String[]{"/tags/*" + suffix, "/git_tags/*" + suffix, "/git_tags_%s/*" + suffix}
                );
                TsLogger.getLogger().info("tags candidate created: %s:%s", tagsRecord.subversionPattern, tagsRecord.gitPattern);
            }
        }

        // assign names to records
        trunkRecord.name = "trunk";
        if (shelvesRecord != null) {
            shelvesRecord.name = "shelves";
        }
        if (branchesRecord != null) {
            branchesRecord.name = "branches";
        }
        if (tagsRecord != null) {
            tagsRecord.name = "tags";
        }
        // Builds a short ref name from each explicit record's Subversion path. It drops * and the
        // reserved segments branches, tags and shelves, cuts off a tail shared with trunk, removes
        // the location prefix, and falls back to svn if nothing is left.
        for (TsRepositoryLayoutRecord record : explicitRecords) {
            TsLayoutPath subversionPath = record.subversionPattern, shortSubversionPath = new TsLayoutPath("/");
            for (int i = 0; i < subversionPath.segmentsCount(); i++) {
                String segment = subversionPath.segment(i);
                if (!"*".equals(segment) && !this.segmentMatches(this.getNonWildcardableSegments(), segment)) {
                    shortSubversionPath = shortSubversionPath.append(segment);
                }
            }

            // Example: location /proj, trunk /proj/trunk/src and record /proj/branches/b1/src. The
            // short path is first /proj/b1/src; the shared tail is 1 (src), giving /proj/b1;
            // removing the location gives /b1, so the ref is refs/heads/b1.
            int sharedTailLenght = this.sharedTailLenght(this.trunk, shortSubversionPath);
            // The upper bound makes sure a shared tail never removes the whole short path.
            if (sharedTailLenght > 0 && sharedTailLenght < shortSubversionPath.segmentsCount()) {
                shortSubversionPath = shortSubversionPath.subpath(0, shortSubversionPath.segmentsCount() - sharedTailLenght);
            }
            if (this.location.segmentsCount() > 0 && this.location.isParentOf(shortSubversionPath)) {
                shortSubversionPath = shortSubversionPath.subpath(this.location.segmentsCount());
            }
            if (shortSubversionPath.segmentsCount() == 0) {
                shortSubversionPath = shortSubversionPath.append("svn");
            }
            if ("branches".equals(record.name)) {
                // Trunk already owns refs/heads/master, so an explicit branch reduced to /master
                // is sent to refs/heads/master_branch.
                if (shortSubversionPath.equals(new TsLayoutPath("/master"))) {
                    shortSubversionPath = new TsLayoutPath("/master_branch");
                }
                record.gitPattern = new TsLayoutPath("/refs/heads").append(shortSubversionPath);
            } else if ("tags".equals(record.name)) {
                record.gitPattern = new TsLayoutPath("/refs/tags").append(shortSubversionPath);
            }
            // Explicit records that are leftover wildcard candidates keep their wildcard, so the
            // derived Git side ends with * as well.
            if (record.subversionPattern.isPattern()) {
                record.gitPattern = record.gitPattern.append("*");
            }
            TsLogger.getLogger().info("other %s: %s:%s", record.name, record.subversionPattern, record.gitPattern);
        }

        // check for mapping conflicts and try to resolve those
        Collection<TsLayoutPath> allExcludedBranches = new TreeSet<TsLayoutPath>();
        // The first call creates the map. Null records are skipped. Because of the call order,
        // each main record comes before the explicit records in its name's list.
        Map<String, Collection<TsRepositoryLayoutRecord>> recordsByName = this.addRecordByName(trunkRecord, null, allExcludedBranches);
        recordsByName = this.addRecordByName(branchesRecord, recordsByName, allExcludedBranches);
        recordsByName = this.addRecordByName(tagsRecord, recordsByName, allExcludedBranches);
        recordsByName = this.addRecordByName(shelvesRecord, recordsByName, allExcludedBranches);
        for(TsRepositoryLayoutRecord record : explicitRecords) {
            recordsByName = this.addRecordByName(record, recordsByName, allExcludedBranches);
        }
        TsLogger.getLogger().info("resolving potential right-side mapping conflicts");
        // Only the branches and tags groups get clash renaming; trunk and shelves each hold a
        // single fixed ref.
        this.resolveGitPatterns(recordsByName.get("branches"));
        this.resolveGitPatterns(recordsByName.get("tags"));

        TsLogger.getLogger().info("generated layout:");
        TsLogger.getLogger().info("  trunk = %s:%s", trunkRecord.subversionPattern, trunkRecord.gitPattern);
        if (recordsByName.get("branches") != null) {
            for (TsRepositoryLayoutRecord record : recordsByName.get("branches")) {
                TsLogger.getLogger().info("  branches = %s:%s", record.subversionPattern, record.gitPattern);
            }
        }
        if (recordsByName.get("tags") != null) {
            for (TsRepositoryLayoutRecord record : recordsByName.get("tags")) {
                TsLogger.getLogger().info("  tags = %s:%s", record.subversionPattern, record.gitPattern);
            }
        }
        if (shelvesRecord != null) {
            TsLogger.getLogger().info("  shelves = %s:%s", shelvesRecord.subversionPattern, shelvesRecord.gitPattern);
        }

        if (!allExcludedBranches.isEmpty()) {
            TsLogger.getLogger().info("excluded branches (paths that could be matched by layout, but are not branches):");
            for (TsLayoutPath path : allExcludedBranches) {
                TsLogger.getLogger().info("  excludeBranch = %s", path);
            }
        }
        if (!excludedRelativePaths.isEmpty()) {
            TsLogger.getLogger().info("excluded paths (paths within branches that are branches):");
            for (String path : excludedRelativePaths) {
                TsLogger.getLogger().info("  excludePath = %s", path);
            }
        }

        // Bindings are built from records through asMapping, which makes the Subversion side
        // relative to location. A null shelves record gives a null binding, and a missing group
        // gives an empty list.
        this.layout = new TsRepositoryLayout(
                "",
                this.toGsBranchBinding(trunkRecord),
                this.toGsBranchBindings(recordsByName.get("branches")),
                this.toGsBranchBinding(shelvesRecord),
                this.toGsBranchBindings(recordsByName.get("tags")),
                this.toExcludedBranches(allExcludedBranches),
                Collections.<String>emptyList()
        );

        // Stored only after the layout has been built, so a failure earlier keeps the previous
        // value.
        this.excludedPaths = excludedRelativePaths;

        TsLogger.getLogger().info("Layout generation completed");

        configurationLayoutGenerationCompleted();
    }

    /**
     * Asks the history once per path, so the cost grows with the size of the set.
     */
    private int getNumberOfExistingBranches(TsLayoutPathSet branches) throws TsException {
        int count = 0;
        for (TsLayoutPath branchPath : branches.paths()) {
            if (this.history.isPresentAtLatestRevision(branchPath)) {
                count++;
            }
        }
        return count;
    }

    /**
     * Turns absolute excluded paths into location-relative strings with no leading slash. For
     * example, location /proj and /proj/branches/old give branches/old. A path equal to location
     * gives an empty string, which is dropped.
     */
    private List<String> toExcludedBranches(Collection<TsLayoutPath> allExcludedBranches) {
        Collection<String> result = new TreeSet<String>();

        for (TsLayoutPath branch : allExcludedBranches) {
            // Cuts by character count, so it depends on each path starting with the location's
            // string form.
            String excludedBranchPath = branch.toString().substring(this.location.toString().length());
            if (excludedBranchPath.startsWith("/")) {
                excludedBranchPath = excludedBranchPath.substring(1);
            }
            if (excludedBranchPath.length() > 0) {
                result.add(excludedBranchPath);
            }
        }

        return new ArrayList<String>(result);
    }

    /**
     * Renames Git refs in one group so that no ref equals another and no ref is also a directory
     * prefix of a longer one, a pair Git cannot store. A null group, such as a kind with no
     * records, is ignored.
     */
    private void resolveGitPatterns(Collection<TsRepositoryLayoutRecord> collection) {
        if (collection == null) {
            return;
        }
        final TsRepositoryLayoutRecord[] records = collection.toArray(new TsRepositoryLayoutRecord[collection.size()]);
        // sort by number of git pattern segments, then by git pattern
        Arrays.sort(records, new Comparator<TsRepositoryLayoutRecord>() {
            public int compare(TsRepositoryLayoutRecord r1, TsRepositoryLayoutRecord r2) {
                if (r1.gitPattern.segmentsCount() != r2.gitPattern.segmentsCount()) {
                    return Integer.valueOf(r1.gitPattern.segmentsCount()).compareTo(r2.gitPattern.segmentsCount());
                }
                return r1.gitPattern.compareTo(r2.gitPattern);
            }
        });
        // Starts at 3 so the loop always checks index 2, the first segment after refs and heads or
        // tags, and goes as deep as the longest ref.
        int maxNumberOfSegments = 3;
        for (TsRepositoryLayoutRecord record : records) {
            maxNumberOfSegments = Math.max(maxNumberOfSegments, record.gitPattern.segmentsCount());
        }
        Set<TsLayoutPath> existingGitPaths = new HashSet<TsLayoutPath>();
        for (int i = 2; i < maxNumberOfSegments; i++) {
            for (TsRepositoryLayoutRecord record : records) {
                if (record.gitPattern.segmentsCount() >= (i + 1)) {
                    // A ref of exactly i+1 segments is checked at its last segment. For example,
                    // two explicit records both at refs/heads/x: the first keeps it and registers
                    // it, and the second becomes refs/heads/x_1.
                    if (record.gitPattern.segmentsCount() == (i + 1)) {
                        // Wildcard refs are not renamed, but their expanded refs are still
                        // registered so that later explicit refs avoid them.
                        if (!record.gitPattern.isPattern()) {
                            // rename unless git path is a pattern
                            record.adjustGitPath(i, existingGitPaths);
                        }
                        existingGitPaths.addAll(record.getGitPaths().paths());
                    } else {
                        // A longer ref has its segment i renamed if that prefix is already a full
                        // ref. For example, with refs/heads/x registered, refs/heads/x/y becomes
                        // refs/heads/x_1/y.
                        record.adjustGitPath(i, existingGitPaths);
                    }
                }
            }
        }
    }

    /**
     * Walks the accepted patterns from newest to oldest and returns the first wildcard pattern
     * that is a parent of the given one and has its wildcard at the same index, or null.
     */
    private TsLayoutPath findParentPattern(List<TsLayoutPath> patterns, TsLayoutPath pattern) {
        for (int i = patterns.size() - 1; i >= 0; i--) {
            TsLayoutPath parent = patterns.get(i);
            if (parent.isPattern() && parent.isParentOf(pattern) && parent.indexOfWildcard() == pattern.indexOfWildcard()) {
                return parent;
            }
        }
        return null;
    }

    /**
     * Tries the candidates in order, each appended to location. Only the last candidate may
     * contain %s, and it is then tried with 1, 2, 3 … until one matches no path in history.
     * Math.min keeps the index on the last candidate once the others are used up.
     */
    private TsRepositoryLayoutRecord createDefaultRecord(String gitPattern, String[] subversionPatterns) throws TsException {
        final TsRepositoryLayoutRecord record = new TsRepositoryLayoutRecord();
        record.gitPattern = new TsLayoutPath(gitPattern);
        record.matchedSubversionPaths = new TsLayoutPathSet();
        record.excludedSubversionBranches = new TsLayoutPathSet();
        int patternIndex = 0, attempt = 1;
        while (true) {
            TsLayoutPath svnPath;
            if ((patternIndex == (subversionPatterns.length - 1)) && subversionPatterns[patternIndex].contains("%s")) {
                // for last pattern use all numbers from 1 to infinity as replacements
                svnPath = this.location.append(new TsLayoutPath(String.format(subversionPatterns[patternIndex], attempt)));
                attempt++;
            } else {
                svnPath = this.location.append(new TsLayoutPath(subversionPatterns[patternIndex]));
            }
            // The first candidate with no matched paths is taken, so a default never collides with
            // an existing path.
            if (this.history.getMatchedPaths(svnPath).size() <= 0) {
                record.subversionPattern = svnPath;
                break;
            }
            patternIndex = Math.min(subversionPatterns.length - 1, patternIndex + 1);
        }
        return record;
    }

    public TsRepositoryLayout getLayout() {
        return this.layout;
    }

    public Collection<String> getExcludedPaths() {
        return this.excludedPaths;
    }

    private List<GsBranchBinding> toGsBranchBindings(Collection<TsRepositoryLayoutRecord> records) throws TsException {
        // A kind with no records maps to an empty binding list.
        if (records == null) {
            return Collections.emptyList();
        }
        List<GsBranchBinding> result = new ArrayList<GsBranchBinding>();
        for (TsRepositoryLayoutRecord record : records) {
            result.add(this.toGsBranchBinding(record));
        }
        return result;
    }

    private GsBranchBinding toGsBranchBinding(TsRepositoryLayoutRecord record) throws TsException {
        // Absent records, such as shelves when none was found or made, become null bindings
        // instead of failing.
        if (record == null) {
            return null;
        }
        try {
            return GsBranchBinding.fromString(record.asMapping(this.location));
        } catch (GsFormatException e) {
            // A mapping string that GsBranchBinding cannot parse is raised as a TsException.
            throw TsException.wrap(e);
        }
    }

    /**
     * Accumulates records into lists keyed by name. The map is created on the first call when null
     * is passed, and a null record leaves it unchanged. Each added record's excluded non-branch
     * paths are merged into the shared collection.
     */
    private Map<String, Collection<TsRepositoryLayoutRecord>> addRecordByName(TsRepositoryLayoutRecord record, Map<String, Collection<TsRepositoryLayoutRecord>> records, Collection<TsLayoutPath> excluded) {
        if (records == null) {
            records = new HashMap<String, Collection<TsRepositoryLayoutRecord>>();
        }
        if (record == null) {
            return records;
        }
        if (!records.containsKey(record.name)) {
            records.put(record.name, new ArrayList<TsRepositoryLayoutRecord>());
        }
        records.get(record.name).add(record);
        excluded.addAll(record.excludedSubversionBranches.paths());
        return records;
    }

    /**
     * Trunk maps one path to refs/heads/master and has no exclusions.
     */
    private TsRepositoryLayoutRecord createTrunkRecord(TsLayoutPath trunkBranchPath) {
        final TsRepositoryLayoutRecord trunkRecord = new TsRepositoryLayoutRecord();
        trunkRecord.subversionPattern = trunkBranchPath;
        trunkRecord.gitPattern = new TsLayoutPath("/refs/heads/master");
        trunkRecord.matchedSubversionPaths = new TsLayoutPathSet(Collections.singleton(trunkBranchPath));
        trunkRecord.excludedSubversionBranches = new TsLayoutPathSet();
        return trunkRecord;
    }

    /**
     * Single-path record. Its name becomes tags when mightBeTag accepts the path and otherwise
     * keeps the default "branches". The Git pattern stays null until generate's naming loop sets
     * it.
     */
    private TsRepositoryLayoutRecord createExplicitBranchRecord(TsLayoutPath branchPath) {
        final TsRepositoryLayoutRecord branchRecord = new TsRepositoryLayoutRecord();
        branchRecord.subversionPattern = branchPath;
        branchRecord.matchedSubversionPaths = new TsLayoutPathSet(Collections.singleton(branchPath));
        branchRecord.excludedSubversionBranches = new TsLayoutPathSet();
        if (this.mightBeTag(branchPath)) {
            branchRecord.name = "tags";
        }
        return branchRecord;
    }

    /*
     * Creates wildcard record.
     * Collection<TsLayoutPath> paths - branches and tags that are matched by that pattern
     */
    private TsRepositoryLayoutRecord createImplicitBranchRecord(TsLayoutPath pattern, TsLayoutPathSet paths, TsLayoutPathSet allBranches) throws TsException {
        final TsRepositoryLayoutRecord branchRecord = new TsRepositoryLayoutRecord();
        branchRecord.subversionPattern = pattern;
        branchRecord.matchedSubversionPaths = paths;
        TsLayoutPathSet matchedBranches = this.history.getMatchedPaths(pattern);
        // paths matched by the pattern that are not among the given branches
        branchRecord.excludedSubversionBranches = matchedBranches.removePaths(paths);
        // remove nested branches
        TsLayoutPathSet obsoleteExcludes = new TsLayoutPathSet();
        for (TsLayoutPath excluded : branchRecord.excludedSubversionBranches.paths()) {
            for (TsLayoutPath branchPath : allBranches.paths()) {
                // An exclusion equal to a known branch, or containing one, must not be excluded,
                // or that branch would be lost. Such paths are removed from the exclusions.
                if (excluded.equals(branchPath) || excluded.isParentOf(branchPath)) {
                    obsoleteExcludes = obsoleteExcludes.addPath(excluded);
                    break;
                }
            }
        }
        branchRecord.excludedSubversionBranches = branchRecord.excludedSubversionBranches.removePaths(obsoleteExcludes);
        return branchRecord;
    }

    /**
     * Handles each segment count separately. For every suggested wildcard position outside
     * location, any pattern covering two or more branches is kept, and its branches leave the
     * group so later positions only see what is left. Each branch still ungrouped gets a
     * single-branch suggestion.
     */
    private Map<TsLayoutPath, TsLayoutPathSet> groupByPatterns(TsLayoutPathSet allBranches) throws TsException {
        final Map<TsLayoutPath, TsLayoutPathSet> patterns = new TreeMap<TsLayoutPath, TsLayoutPathSet>();
        // Firstly, group by segments count
        Map<Integer, TsLayoutPathSet> groupedBySegmentsCount = allBranches.groupBySegmentsCount();
        for (int segmentsCount : groupedBySegmentsCount.keySet()) {
            this.checkCancelled();
            TsLayoutPathSet group = groupedBySegmentsCount.get(segmentsCount);
            // Try to find equal segments (e.g. each branch contains segment "branches" at second position from end)
            final int[] order = this.suggestWildcardPlacingOrder(segmentsCount, group);
            for (int anOrder : order) {
                // Positions inside location are never made wildcards, so patterns always keep the
                // location prefix.
                if (anOrder >= this.location.segmentsCount()) {
                    this.checkCancelled();
                    Map<TsLayoutPath, TsLayoutPathSet> proposedPatterns = group.groupByPatterns(
                            anOrder, this.getNonWildcardableSegments()
                    );
                    for (TsLayoutPath pattern : proposedPatterns.keySet()) {
                        TsLayoutPathSet matchedPaths = proposedPatterns.get(pattern);
                        // exclude groups of only one branch
                        if (matchedPaths.size() > 1) {
                            patterns.put(pattern, matchedPaths);
                            // Removing matched branches here means each branch ends up under at
                            // most one multi-branch pattern within its segment-count group.
                            group = group.removePaths(new TsLayoutPathSet(matchedPaths.paths()));
                        }
                    }
                }
            }
            // For stray paths suggest some variants
            for (TsLayoutPath remainingPath : group.paths()) {
                patterns.put(
                        this.suggestPatternForSingleBranch(remainingPath),
                        new TsLayoutPathSet(Collections.singleton(remainingPath))
                );
            }
        }
        return patterns;
    }

    /*
     * Returns array with size of segmentsCount where each element of it contains the position
     * of segment in path where possible wildcard character can be placed.
     */
    private int[] suggestWildcardPlacingOrder(int segmentsCount, TsLayoutPathSet group) {
        final int[] order = new int[segmentsCount];
        // find number of shared segments in tails of paths
        int sharedTailLenght = 0;
        for (TsLayoutPath branchPath : group.paths()) {
            // Uses the largest tail any path in the group shares with trunk, so the first wildcard
            // lands just before the longest common suffix.
            sharedTailLenght = Math.max(sharedTailLenght, this.sharedTailLenght(this.trunk, branchPath));
        }
        // add non-shared tail piece as first wildcard candidate
        order[0] = Math.max(segmentsCount - sharedTailLenght - 1, 0);
        // than fill list with rest of possible positions
        int segment = order[0] + 1;
        int index = 1;
        while (segment < segmentsCount) {
            order[index] = segment;
            segment++;
            index++;
        }
        for (segment = order[0] - 1; (index < segmentsCount) && (segment >= 0); segment--, index++) {
            order[index] = segment;
        }
        return order;
    }

    /**
     * Counts matching trailing segments of two paths. It returns 0 when either is null or the
     * second is shorter. Only segments at indexes above the location's segment count are compared,
     * so the first segment after location never counts. With location / and trunk /trunk, for
     * example, the result is 0.
     */
    private int sharedTailLenght(TsLayoutPath p1, TsLayoutPath p2) {
        if (p1 == null || p2 == null) {
            return 0;
        }

        if (p2.segmentsCount() < p1.segmentsCount()) {
            return 0;
        }

        int index = 0;
        while (((p1.segmentsCount() - index - 1) > this.location.segmentsCount())
                && ((p2.segmentsCount() - index - 1) > this.location.segmentsCount())
                && p1.segment(p1.segmentsCount() - index - 1).equals(p2.segment(p2.segmentsCount() - index - 1))) {
            index += 1;
        }

        return index;
    }

    /**
     * Turns a lone branch into a wildcard only when the pattern matches that one path in history
     * and the branch either sits under a shelves segment or exists at the latest revision.
     * Otherwise the plain path is returned and later becomes an explicit mapping.
     */
    private TsLayoutPath suggestPatternForSingleBranch(TsLayoutPath branchPath) throws TsException {
        final int[] order = this.suggestWildcardPlacingOrder(branchPath.segmentsCount(), new TsLayoutPathSet().addPath(branchPath));
        for (int anOrder : order) {
            if (anOrder >= this.location.segmentsCount()) {
                String segment = branchPath.segment(anOrder);
                // Reserved names such as branches, tags or shelves are never replaced by the
                // wildcard, so they stay fixed in the pattern.
                if (!this.segmentMatches(this.getNonWildcardableSegments(), segment)) {
                    TsLayoutPath pattern =  branchPath.replaceSegment(anOrder, "*");
                    TsLayoutPathSet matchedPaths = this.history.getMatchedPaths(pattern);
                    // only matches branches with explicit shelves names or present at HEAD
                    if (matchedPaths.size() == 1
                            && (this.mightBeShelf(branchPath) || this.history.isPresentAtLatestRevision(branchPath))) {
                        return pattern;
                    }
                }
            }
        }
        return branchPath;
    }

    private boolean mightBeShelf(TsLayoutPath branchPath) {
        // Exact, case-sensitive match on shelves, unlike the case-insensitive reserved-name list.
        // The location's segment count is passed along as the start index.
        return branchPath.containsSegment(this.location.segmentsCount(), Pattern.compile("^shelves$"));
    }

    private boolean mightBeTag(TsLayoutPath branchPath) {
        // Case-insensitive match on any segment that ends in tags, such as tags, TAGS or old_tags.
        return branchPath.containsSegment(this.location.segmentsCount(), Pattern.compile("^.*tags$", Pattern.CASE_INSENSITIVE));
    }

    /**
     * matches() needs the whole segment to fit the pattern. Returns true on the first pattern that
     * fits and false for an empty collection.
     */
    private boolean segmentMatches(Collection<Pattern> excludedSegments, String segment) {
        for (Pattern pattern : excludedSegments) {
            if (pattern.matcher(segment).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds a new list on each call; these names are never turned into wildcards or kept in
     * derived ref names.
     */
    private Collection<Pattern> getNonWildcardableSegments() {
        Collection<Pattern> excludedSegments = new ArrayList<Pattern>();
        excludedSegments.add(Pattern.compile("^shelves$", Pattern.CASE_INSENSITIVE));
        excludedSegments.add(Pattern.compile("^tags$", Pattern.CASE_INSENSITIVE));
        excludedSegments.add(Pattern.compile("^branches$", Pattern.CASE_INSENSITIVE));
        return excludedSegments;
    }

    /**
     * Repeats until no nested group remains, since removing one side can leave others. When
     * children are dropped, their suffix relative to the parent is recorded, for example /sub for
     * /trunk/sub. When the parent itself is dropped, the suffix is empty and nothing is recorded.
     */
    private TsLayoutPathSet excludeNestedPaths(TsLayoutPathSet allBranches, Collection<String> excludedRelativePaths) throws TsException {
        while (allBranches.hasNestedGroup()) {
            this.checkCancelled();
            Map<TsLayoutPath, TsLayoutPathSet> group = allBranches.findNestedGroup();
            for (TsLayoutPath parentPath : group.keySet()) {
                TsLayoutPathSet excludedSet = this.choosePathsToExclude(parentPath, group.get(parentPath));
                for (TsLayoutPath excludedBranch : excludedSet.paths()) {
                    String relativePath = excludedBranch.toString().substring(parentPath.toString().length());
                    if (!relativePath.isEmpty()) {
                        excludedRelativePaths.add(relativePath);
                    }
                }
                allBranches = allBranches.removePaths(excludedSet);
            }
        }
        return allBranches;
	}

	/**
	 * Decides in order: trunk always stays; otherwise whichever side exists at the latest revision
	 * stays; otherwise the side with the longer history stays.
	 */
	private TsLayoutPathSet choosePathsToExclude(TsLayoutPath parent, TsLayoutPathSet children) throws TsException {
		// always prefer path to trunk
		if (parent.equals(this.trunk)) {
			return children;
		}
		for (TsLayoutPath childPath : children.paths()) {
			if (childPath.equals(this.trunk)) {
				return new TsLayoutPathSet(Collections.singleton(parent));
			}
		}
		// condition when one of them is present and another isn't is also obvious
		boolean parentPresent = this.history.isPresentAtLatestRevision(parent);
		boolean someChildPresent = false;
		for (TsLayoutPath childPath : children.paths()) {
			someChildPresent |= this.history.isPresentAtLatestRevision(childPath);
		}
		if ((parentPresent != someChildPresent)) {
			// Only one side exists at the latest revision, so the missing side is dropped.
			return parentPresent ? children : new TsLayoutPathSet(Collections.singleton(parent));
		}
		// now take a decision based on history length
		long parentHistoryLength = this.history.getHistoryRevisionsCount(parent, children.paths());
		long childrenHistoryLength = 0;
		for (TsLayoutPath childPath : children.paths()) {
			childrenHistoryLength += this.history.getHistoryRevisionsCount(childPath, Collections.<TsLayoutPath>emptyList());
		}
		return parentHistoryLength > childrenHistoryLength ? children : new TsLayoutPathSet(Collections.singleton(parent));
	}

	/**
	 * Sorts records by latest revision, highest first, and caches the value in youngestRevision,
	 * where -1 means not yet computed. A lookup failure is swallowed and leaves -1, so that record
	 * sorts after those with a known revision.
	 */
	private class BranchesComparator implements Comparator<TsRepositoryLayoutRecord> {
        public int compare(TsRepositoryLayoutRecord r1, TsRepositoryLayoutRecord r2) {
            if (r1 == null) {
                return -1;
            } else if (r2 == null) {
                return 1;
            } else if(r1 == r2) {
                return 0;
            }
            try {
                r1.youngestRevision = r1.youngestRevision < 0L ? this.computeYoungestRevision(r1) : r1.youngestRevision;
                r2.youngestRevision = r2.youngestRevision < 0L ? this.computeYoungestRevision(r2) : r2.youngestRevision;
            }
            catch (TsException e) {
                // ignore
            }
            return (r1.youngestRevision > r2.youngestRevision ? -1 : (r1.youngestRevision == r2.youngestRevision ? 0 : 1));
		}

        private long computeYoungestRevision(TsRepositoryLayoutRecord record) throws TsException {
            return TsRepositoryLayoutGenerator.this.history.getLatestRevisionOf(record.subversionPattern);
		}
    }

    /**
     * Mutable record shared by generate's steps. The name sets its group and defaults to
     * "branches"; youngestRevision starts at -1, meaning not computed.
     */
    private static class TsRepositoryLayoutRecord {
        // auxiliary field, only for internal calculations
        public long youngestRevision;
        private String name;
        private TsLayoutPath subversionPattern;
        private TsLayoutPath gitPattern;
        private TsLayoutPathSet matchedSubversionPaths;
        private TsLayoutPathSet excludedSubversionBranches;

        public TsRepositoryLayoutRecord() {
            super();
            this.youngestRevision = -1;
            this.name = "branches";
        }

        private Set<String> getSubversionNames() {
            int indexOfWildcard = this.subversionPattern.indexOfWildcard();
            if (indexOfWildcard < 0) {
                return Collections.emptySet();
            }
            Set<String> names = new HashSet<String>();
            for (TsLayoutPath svnPath : this.matchedSubversionPaths.paths()) {
                names.add(svnPath.segment(indexOfWildcard));
            }
            return names;
        }

        /**
         * Cuts the ref down to index segment and adds _1, _2 … to that last segment until the
         * prefix is not taken, then puts the remaining segments back. For example, refs/heads/x
         * with segment 2 and refs/heads/x taken becomes refs/heads/x_1.
         */
        public void adjustGitPath(int segment, Set<TsLayoutPath> existingGitPaths) {
            TsLayoutPath subpath = this.gitPattern.subpath(0, segment + 1);
            int attempt = 1;
            String template = subpath.segment(subpath.segmentsCount() - 1) + "_%s";
            while (existingGitPaths.contains(subpath)) {
                subpath = subpath.subpath(0, subpath.segmentsCount() - 1).append(String.format(template, attempt));
                attempt++;
            }
            // now rebuild git path
            this.gitPattern = subpath.append(this.gitPattern.subpath(segment + 1));
        }

        private TsLayoutPathSet getGitPaths() {
            final int svnWildcardIndex = this.subversionPattern.indexOfWildcard();
            final int gitWildcardIndex = this.gitPattern.indexOfWildcard();
            TsLayoutPathSet result = new TsLayoutPathSet();
            if (svnWildcardIndex < 0) {
                // no pattern, single branch
                result = result.addPath(this.gitPattern);
            } else {
                for (TsLayoutPath svnPath : this.matchedSubversionPaths.paths()) {
                    result = result.addPath(this.gitPattern.replaceSegment(gitWildcardIndex, svnPath.segment(svnWildcardIndex)));
                }
            }
            return result;
        }

        public String asMapping(TsLayoutPath parentLocation) {
            final StringBuilder sb = new StringBuilder();
            if (this.subversionPattern != null) {
                sb.append(this.subversionPattern.toString().substring(parentLocation.toString().length()));
            } else {
                sb.append("?");
            }
            sb.append(":");
            if (this.gitPattern != null) {
                sb.append(this.gitPattern.toString().substring(1));
            } else {
                sb.append("?");
            }
            return sb.toString();
        }
    }
}
