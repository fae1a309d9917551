/*
 * Reads branch names out of merge commit messages and turns them into branch candidates for the
 * graph paths that start at a merge commit. A static table of case-insensitive regular expressions
 * is built once. extractMergeMessage runs every pattern, keeps the match that filled the most
 * slots, and clears refs that the repository layout does not report as local. createNodeAttribute
 * attaches that result to commits with more than one parent, and startPath copies one ref and a
 * shelf flag into the per-path attribute, chosen by which parent the path leaves through.
 * extendPath and finishPath change nothing, so suggestBranchCandidates and computeShelfProbability
 * read exactly what startPath stored.
 */
package org.tmatesoft.translator.push.processor;

import com.miratra.svngitkit.core.operations.GsRef;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.push.GsCommitGraphNodeInfo;
import org.tmatesoft.translator.push.GsCommitGraphReference;
import org.tmatesoft.translator.push.IGsCommitGraphNodeAttribute;
import org.tmatesoft.translator.push.IGsCommitGraphPathAttribute;
import org.tmatesoft.translator.push.scheduler.GsBranchCandidate;
import org.tmatesoft.translator.push.scheduler.GsScheduledCandidateRating;
import org.tmatesoft.translator.repository.TsPushedSnapshotProvider;
import org.tmatesoft.translator.repository.TsRepositoryLayout;

public class GsCommitGraphPathMergeMessageProcessor implements IGsCommitGraphPathProcessor {

    /**
     * Filled only by register from the static block and reversed at its end; the order decides
     * which pattern wins when two matches fill the same number of slots.
     */
    private static final List<MessagePattern> STANDARD_PATTERNS = new ArrayList<MessagePattern>();

    /**
     * Holds exactly one capturing group, so each {branch} inserted into a pattern adds one group
     * that the index arguments of register must count; {remote} adds no group and shifts nothing.
     */
    public static final String BRANCH_PATTERN_STRING = "([\\w\\+\\-\\.\\?\\@\\%\\#\\*/]+)";
    public static final String REMOTE_PATTERN_STRING = "\\S+";

    /**
     * Both placeholders are themselves regexes with escaped braces, because replaceAll treats its
     * first argument as a pattern.
     */
    private static final String BRANCH_PLACEHOLDER = "\\{branch\\}";
    private static final String REMOTE_PLACEHOLDER = "\\{remote\\}";

    /**
     * Used only by extractMergeMessage to clear refs that are not local.
     */
    private final TsRepositoryLayout repositoryLayout;

    /**
     * Index arguments are group numbers in the final regex, counting every capturing group,
     * including (tag|commit) and the trailing (\s+|\z); -1 means the slot is not read. On a
     * compile failure the pattern is logged, not added, and null is returned.
     */
    private static MessagePattern register(String regexp, int firstBranchIdx, int secondBranchIdx, int targetIdx, Opt ... opts) {
        try {
            // In a replaceAll replacement a backslash escapes the next character, so "\w" would be
            // inserted as plain "w"; doubling every backslash keeps the inserted regex intact.
            String branchRegexp = BRANCH_PATTERN_STRING.replaceAll("\\\\", "\\\\\\\\");
            String remoteRegexp = REMOTE_PATTERN_STRING.replaceAll("\\\\", "\\\\\\\\");
            regexp = regexp.replaceAll(BRANCH_PLACEHOLDER, branchRegexp);
            regexp = regexp.replaceAll(REMOTE_PLACEHOLDER, remoteRegexp);
            // Case-insensitive matching lets "Merge", "merged" and "MERGE" all match the same
            // pattern.
            final Pattern pattern = Pattern.compile(regexp, Pattern.CASE_INSENSITIVE);
            // Starting from an empty set and adding the varargs also copes with a call that passes
            // no options, where EnumSet.copyOf on an empty list would throw.
            final EnumSet<Opt> options = EnumSet.noneOf(Opt.class);
            options.addAll(Arrays.asList(opts));

            MessagePattern messagePattern = new MessagePattern(pattern, firstBranchIdx, secondBranchIdx, targetIdx, options);
            STANDARD_PATTERNS.add(messagePattern);

            return messagePattern;
        } catch (Throwable th) {
            TsLogger.getLogger().info(th, "Failed to compile regular expression '%s'", regexp);
            return null;
        }
    }

    static {
        // The branch character class excludes quotes and spaces, so "Merge branch 'foo'" yields
        // foo in group 1, and (\s+|\z) makes the name end at whitespace or at the end of the text.
        register("merged?\\s+branch\\s+['\"]?{branch}['\"]?(\\s+|\\z)", 1, -1, -1, Opt.MERGE_TO_MASTER);
        register("merged?\\s+['\"]?{branch}['\"]?\\s+branch(\\s+|\\z)", 1, -1, -1, Opt.MERGE_TO_MASTER);
        register("merged?\\s+remote\\s+branch\\s+['\"]?{branch}['\"]?(\\s+|\\z)", 1, -1, -1, Opt.MERGE_TO_MASTER);
        // \w+/ swallows the remote name, so group 1 is only the part after it, and the result is
        // flagged as a shelf message.
        register("merged?\\s+remote-tracking\\s+branch\\s+['\"]?\\w+/{branch}['\"]?(\\s+|\\z)", 1, -1, -1, Opt.MERGE_TO_MASTER, Opt.LOOKS_LIKE_SHELF);

        // Group 2 is the target and group 3 is the unused trailing group; "Merge branch 'feature'
        // into develop" gives source feature, target develop and a count of 2.
        register("merged?\\s+branch\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2);
        register("merged?\\s+['\"]?{branch}['\"]?\\s+branch\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2);
        register("merged?\\s+remote\\s+branch\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2);
        register("merged?\\s+remote-tracking\\s+branch\\s+['\"]?\\w+/{branch}['\"]? into {branch}(\\s+|\\z)", 1, -1, 2, Opt.LOOKS_LIKE_SHELF);

        // {remote} captures nothing, so the source stays group 1; these patterns have no trailing
        // anchor and may stop in the middle of a word.
        register("merged?\\s+branch\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", 1, -1, -1, Opt.MERGE_TO_MASTER);
        register("merged?\\s+remote\\s+branch\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", 1, -1, -1, Opt.MERGE_TO_MASTER);
        register("merged?\\s+remote-tracking\\s+branch\\s+['\"]?\\w+/{branch}['\"]?\\s+of\\s+{remote}", 1, -1, -1, Opt.MERGE_TO_MASTER, Opt.LOOKS_LIKE_SHELF);

        register("merged?\\s+branch\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2);
        register("merged?\\s+remote\\s+branch\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2);
        register("merged?\\s+remote-tracking\\s+branch\\s+['\"]?\\w+/{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, -1, 2);

        // Two sources come from groups 1 and 2, and the target defaults to master.
        register("merged?\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?(\\s+|\\z)", 1, 2, -1, Opt.MERGE_TO_MASTER);
        register("merged?\\s+remote\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?(\\s+|\\z)", 1, 2, -1, Opt.MERGE_TO_MASTER);
        register("merged?\\s+remote-tracking\\s+branches\\s+['\"]?\\w+/{branch}['\"]?\\s+and\\s+['\"]?\\w+/{branch}['\"]?(\\s+|\\z)", 1, 2, -1, Opt.MERGE_TO_MASTER);

        register("merged?\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3);
        register("merged?\\s+remote\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]? into {branch}(\\s+|\\z)", 1, 2, 3);
        register("merged?\\s+remote-tracking\\s+branches\\s+['\"]?\\w+/{branch}['\"]?\\s+and\\s+['\"]?\\w+/{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3);

        register("merged?\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", 1, 2, -1, Opt.MERGE_TO_MASTER);
        register("merged?\\s+remote\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", 1, 2, -1, Opt.MERGE_TO_MASTER);
        register("merged?\\s+remote-tracking\\s+branches\\s+['\"]?\\w+/{branch}['\"]?\\s+and\\s+['\"]?\\w+/{branch}['\"]?\\s+of\\s+{remote}", 1, 2, -1, Opt.MERGE_TO_MASTER);

        register("merged?\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3);
        register("merged?\\s+remote\\s+branches\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3);
        register("merged?\\s+remote-tracking\\s+branches\\s+['\"]?\\w+/{branch}['\"]?\\s+and\\s+['\"]?\\w+/{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", 1, 2, 3);

        // (tag|commit) takes group 1, so the tag or commit name lands in group 2 and is never read
        // as a source; only the master target is produced.
        register("merged?\\s+(tag|commit)\\s+['\"]?{branch}['\"]?(\\s+|\\z)", -1, -1, -1, Opt.MERGE_TO_MASTER);
        // With (tag|commit) as group 1 and the name as group 2, the target after "into" is group
        // 3.
        register("merged?\\s+(tag|commit)\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", -1, -1, 3);
        register("merged?\\s+(tag|commit)\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", -1, -1, -1, Opt.MERGE_TO_MASTER);
        register("merged?\\s+(tag|commit)\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", -1, -1, 3);

        // The two names sit in groups 2 and 3, so a target after "into" is group 4.
        register("merged?\\s+(tags|commits)\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?(\\s+|\\z)", -1, -1, -1, Opt.MERGE_TO_MASTER);
        register("merged?\\s+(tags|commits)\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+into\\s+{branch}(\\s+|\\z)", -1, -1, 4);
        register("merged?\\s+(tags|commits)\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}", -1, -1, -1, Opt.MERGE_TO_MASTER);
        register("merged?\\s+(tags|commits)\\s+['\"]?{branch}['\"]?\\s+and\\s+['\"]?{branch}['\"]?\\s+of\\s+{remote}\\s+into\\s+{branch}(\\s+|\\z)", -1, -1, 4);

        // ".+" skips the request number and title; \w+/ drops the owner prefix before the source.
        // No option is set, so the target stays null.
        register("merged?\\s+pull\\s+request.+from\\s+\\w+/{branch}(\\s+|\\z)", 1, -1, -1);
        register("merged?\\s+pull\\s+request.+from\\s+{branch}\\s+to\\s+{branch}(\\s+|\\z)", 1, -1, 2);

        // extractMergeMessage replaces its result only on a strictly greater count, so after this
        // reversal the pattern registered last wins among equal counts.
        Collections.reverse(STANDARD_PATTERNS);
    }

    /**
     * MERGE_TO_MASTER sets the target to master without reading a group; LOOKS_LIKE_SHELF marks
     * the message as a shelf merge.
     */
    private static enum Opt {
        MERGE_TO_MASTER,
        LOOKS_LIKE_SHELF
    }

    /**
     * One compiled pattern plus the group numbers of its first source, second source and target,
     * where a value below 1 means that slot is not read.
     */
    public static class MessagePattern {
        private final Pattern pattern;
        private final int firstSourceIdx;
        private final int secondSourceIdx;
        private final int targetIdx;
        EnumSet<Opt> opts;

        private MessagePattern(Pattern pattern, int firstSourceIdx, int secondSourceIdx, int targetIdx, EnumSet<Opt> opts) {
            this.pattern = pattern;
            this.firstSourceIdx = firstSourceIdx;
            this.secondSourceIdx = secondSourceIdx;
            this.targetIdx = targetIdx;
            this.opts = opts;
        }

        /**
         * Any exception from matching or ref parsing is logged and treated as no match, so one
         * failing pattern does not stop the loop in extractMergeMessage.
         */
        private MergeMessage apply(String message) {
            try {
                return doApply(message);
            } catch (Throwable th) {
                TsLogger.getLogger().info(th, "Failed to match regular expression '%s' against '%s'", pattern.toString(), message);
                return null;
            }
        }

        /**
         * find searches anywhere in the message, so text before "Merge" is allowed, and only the
         * first occurrence is used. matchedEntriesCount grows for each slot read from a group,
         * even when parseRef then returns null.
         */
        private MergeMessage doApply(String message) {
            final Matcher matcher = pattern.matcher(message);
            if (!matcher.find()) {
                return null;
            }

            GsRef firstSource = null;
            GsRef secondSource = null;
            GsRef target = null;
            boolean isShelfMessage = false;
            int matchedEntriesCount = 0;

            // The groupCount check skips an index that the compiled pattern does not have, instead
            // of letting group throw.
            if (firstSourceIdx > 0 && matcher.groupCount() >= firstSourceIdx) {
                firstSource = parseRef(matcher.group(firstSourceIdx));
                matchedEntriesCount++;
            }
            if (secondSourceIdx > 0 && matcher.groupCount() >= secondSourceIdx) {
                secondSource = parseRef(matcher.group(secondSourceIdx));
                matchedEntriesCount++;
            }
            // A master target is not counted, so "Merge branch 'a' into b", which matches both the
            // plain form (count 1, target master) and the "into" form (count 2), resolves to
            // target b.
            if (opts.contains(Opt.MERGE_TO_MASTER)) {
                target = GsRef.MASTER;
            } else if (targetIdx > 0 && matcher.groupCount() >= targetIdx) {
                target = parseRef(matcher.group(targetIdx));
                matchedEntriesCount++;
            }
            if (opts.contains(Opt.LOOKS_LIKE_SHELF)) {
                isShelfMessage = true;
            }

            // A shelf flag alone is enough to return a message with no refs.
            if (firstSource == null && secondSource == null && target == null && !isShelfMessage) {
                return null;
            }
            return new MergeMessage(firstSource, secondSource, target, isShelfMessage, matchedEntriesCount);
        }

        @Nullable
        private GsRef parseRef(String branch) {
            if (branch == null || "".equals(branch)) {
                return null;
            }
            // A remote-tracking name loses its prefix and remote: "refs/remotes/origin/foo"
            // becomes "foo", which is then expanded like a short name. If no slash follows the
            // remote, the remote name itself is kept.
            if (branch.startsWith("refs/remotes/")) {
                branch = branch.substring("refs/remotes/".length());
                final int slashIdx = branch.indexOf('/');
                if (slashIdx >= 0) {
                    branch = branch.substring(slashIdx);
                }
                branch = normalize(branch);
                if (!"".equals(branch)) {
                    branch = GsRef.forShortName(branch).toString();
                }
            } else if (!branch.startsWith("refs/")) {
                branch = GsRef.forShortName(branch).toString();
            }
            // Normalizing after expansion lets a name of only slashes, such as "/", become empty
            // and be rejected below.
            branch = normalize(branch);
            if ("".equals(branch)) {
                return null;
            }
            // The forbidden-reference check is made against the full normalized name, after any
            // expansion.
            if (TsPushedSnapshotProvider.FORBIDDEN_REFERENCES.contains(branch)) {
                return null;
            }
            return GsRef.forName(branch);
        }

        private String normalize(String branch) {
            // Strips leading and trailing slashes and collapses repeated ones; "//a//b/" becomes
            // "a/b" and "///" becomes "".
            while (branch.startsWith("/")) {
                branch = branch.substring("/".length());
            }
            while (branch.endsWith("/")) {
                branch = branch.substring(0, branch.length() - "/".length());
            }
            if (branch.contains("//")) {
                branch = branch.replaceAll("//+", "/");
            }
            return branch;
        }
    }

    public GsCommitGraphPathMergeMessageProcessor(TsRepositoryLayout repositoryLayout) {
        this.repositoryLayout = repositoryLayout;
    }

    @Override
    public IGsCommitGraphPathAttribute.Type getSupportedAttributeType() {
        return IGsCommitGraphPathAttribute.Type.MERGE_COMMIT_MESSAGE;
    }

    @Override
    public IGsCommitGraphNodeAttribute createNodeAttribute(GsCommitGraphNodeInfo nodeInfo, int parentCount) {
        // Only merge commits get an attribute; a commit with one parent or none gets null.
        if (parentCount > 1) {
            return extractMergeMessage(nodeInfo.getMessage());
        }
        return null;
    }

    @Override
    public IGsCommitGraphPathAttribute createPathAttribute() {
        return new PathAttribute();
    }

    @Override
    public void startPath(IGsCommitGraphPathAttribute pathAttribute, PathStartNode startNode) {
        final IGsCommitGraphNodeAttribute nodeAttribute = startNode.getNodeAttribute();
        if (nodeAttribute == null) {
            return;
        }

        if (startNode.getParentCount() > 1) {
            PathAttribute mergeMessagePathAttribute = (PathAttribute) pathAttribute;
            final MergeMessage mergeMessage = (MergeMessage) nodeAttribute;

            // The shelf flag is honored only for exactly two parents; an octopus merge whose
            // message matched a shelf pattern is handled as a regular merge.
            boolean isShelfMessage = mergeMessage.isShelfMergeMessage() && startNode.getParentCount() == 2; // Merge shelf messages should have two parents
            // False whenever the target is null, because equals is called only on a non-null
            // target.
            boolean sameTargetAndSource = mergeMessage.getMergeTarget() != null && mergeMessage.getMergeTarget().equals(mergeMessage.getFirstSource());

            // In all four cases below, parent 0 gets the target and parent 1 gets the first
            // source; the cases differ only in which parent, if any, is flagged as shelf: parent 0
            // for a shelf merge into itself, parent 1 for a regular merge into itself, and none
            // otherwise.
            if(isShelfMessage && sameTargetAndSource) {
                // Shelf-like merge of a branch into itself: the first parent is marked as shelf path
                if(startNode.getParentIdx() == 0) {
                    mergeMessagePathAttribute.setBranch(mergeMessage.getMergeTarget());
                    mergeMessagePathAttribute.setShelfPath(true);
                }
                // the second parent continues the source branch as a non-shelf path
                if(startNode.getParentIdx() == 1) {
                    mergeMessagePathAttribute.setBranch(mergeMessage.getFirstSource());
                    mergeMessagePathAttribute.setShelfPath(false);
                }
            }
            if(isShelfMessage && !sameTargetAndSource) {
                // Shelf-like merge into another branch: both parents are marked as non-shelf paths
                if(startNode.getParentIdx() == 0) {
                    mergeMessagePathAttribute.setBranch(mergeMessage.getMergeTarget());
                    mergeMessagePathAttribute.setShelfPath(false);
                }
                if(startNode.getParentIdx() == 1) {
                    mergeMessagePathAttribute.setBranch(mergeMessage.getFirstSource());
                    mergeMessagePathAttribute.setShelfPath(false);
                }
            }
            if(!isShelfMessage && sameTargetAndSource) {
                // This is regular merge message ("Merged branch foo into foo"), follow its first parent, mark it as non-shelf-path
                if(startNode.getParentIdx() == 0) {
                    mergeMessagePathAttribute.setBranch(mergeMessage.getMergeTarget());
                    mergeMessagePathAttribute.setShelfPath(false);
                }
                // the second parent is marked as shelf path
                if(startNode.getParentIdx() == 1) {
                    mergeMessagePathAttribute.setBranch(mergeMessage.getFirstSource());
                    mergeMessagePathAttribute.setShelfPath(true);
                }
            }
            if(!isShelfMessage && !sameTargetAndSource) {
                // This is regular merge message ("Merged foo into bar"), follow both parents, mark them as non-shelf paths
                if(startNode.getParentIdx() == 0) {
                    mergeMessagePathAttribute.setBranch(mergeMessage.getMergeTarget());
                    mergeMessagePathAttribute.setShelfPath(false);
                }
                if(startNode.getParentIdx() == 1) {
                    mergeMessagePathAttribute.setBranch(mergeMessage.getFirstSource());
                    mergeMessagePathAttribute.setShelfPath(false);
                }
            }
            // Applies only to parent index 2, whatever the earlier cases did; parents past index 2
            // get no branch, and the second source may be null.
            if (startNode.getParentIdx() == 2) {
                // the third parent follows the second merge source as a non-shelf path
                mergeMessagePathAttribute.setBranch(mergeMessage.getSecondSource());
                mergeMessagePathAttribute.setShelfPath(false);
            }
        }
    }

    @Override
    public void extendPath(IGsCommitGraphPathAttribute pathAttribute, PathNode node) {
    }

    @Override
    public void finishPath(IGsCommitGraphPathAttribute pathAttribute, PathEndNode endNode) {
    }

    @Nullable
    public MergeMessage extractMergeMessage(String message) {
        MergeMessage result = null;
        for (MessagePattern pattern : STANDARD_PATTERNS) {
            final MergeMessage mergeMessage = pattern.apply(message);
            if (mergeMessage == null) {
                continue;
            }
            if (result == null) {
                result = mergeMessage;
                continue;
            }
            // Strict comparison keeps the earlier match on a tie; see the reversal at the end of
            // the static block.
            if (result.matchedEntriesCount < mergeMessage.matchedEntriesCount) {
                result = mergeMessage;
            }
        }
        if (result == null) {
            return null;
        }

        GsRef firstSource = result.getFirstSource();
        GsRef secondSource = result.getSecondSource();
        GsRef target = result.getMergeTarget();
        boolean isShelfMessage = result.isShelfMergeMessage();
        // A ref that is not local is cleared, but the match keeps its original count.
        if (firstSource != null && !this.repositoryLayout.isLocalRef(firstSource)) {
            firstSource = null;
        }
        if (secondSource != null && !this.repositoryLayout.isLocalRef(secondSource)) {
            secondSource = null;
        }
        if (target != null && !this.repositoryLayout.isLocalRef(target)) {
            target = null;
        }
        // If every ref was cleared and there is no shelf flag, the message is reported as
        // unrecognized.
        if (firstSource == null && secondSource == null && target == null && !isShelfMessage) {
            return null;
        }
        return new MergeMessage(firstSource, secondSource, target, isShelfMessage, result.matchedEntriesCount);
    }

    @Override
    public List<GsBranchCandidate> suggestBranchCandidates(IGsCommitGraphPathAttribute attribute, GsCommitGraphPathShelfProbability shelfProbability) {
        // The shelf probability argument is not used; the rating comes from the shelf flag stored
        // by startPath. A null branch, for example a target cleared as non-local, yields no
        // candidate.
        final PathAttribute pathAttribute = (PathAttribute) attribute;
        final GsRef branch = pathAttribute.getBranch();
        if (branch == null) {
            return Collections.emptyList();
        }

        final GsCommitGraphReference reference = GsCommitGraphReference.create(branch, GsCommitGraphReference.Type.BRANCH);
        final GsScheduledCandidateRating rating = pathAttribute.isShelfPath() ? GsScheduledCandidateRating.BRANCH_NAME_OF_MERGE_SHELF_MESSAGE : GsScheduledCandidateRating.BRANCH_NAME_OF_MERGE_COMMIT_MESSAGE;

        final GsBranchCandidate branchCandidate = GsBranchCandidate.createNoValidation(reference, rating);
        return Collections.singletonList(branchCandidate);
    }

    @Nullable
    @Override
    public GsCommitGraphPathShelfProbability computeShelfProbability(IGsCommitGraphPathAttribute attribute) {
        // Returns HIGHEST for a shelf-flagged path and LOW for every other path, including one
        // that startPath never set, so null is never returned.
        final PathAttribute pathAttribute = (PathAttribute) attribute;
        return pathAttribute.isShelfPath() ? GsCommitGraphPathShelfProbability.HIGHEST : GsCommitGraphPathShelfProbability.LOW;
    }

    /**
     * Mutable per-path state, written only in startPath and read by suggestBranchCandidates and
     * computeShelfProbability; until written it holds a null branch and no shelf flag.
     */
    private static class PathAttribute implements IGsCommitGraphPathAttribute {
        private GsRef branch;
        private boolean shelfPath;

        public GsRef getBranch() {
            return branch;
        }

        public void setBranch(GsRef branch) {
            this.branch = branch;
        }

        public boolean isShelfPath() {
            return shelfPath;
        }

        public void setShelfPath(boolean shelfPath) {
            this.shelfPath = shelfPath;
        }

        @Override
        public Type getType() {
            return Type.MERGE_COMMIT_MESSAGE;
        }
    }

    /**
     * Immutable result of matching one message; any of the three refs may be null, and the shelf
     * flag can stand alone.
     */
    public static class MergeMessage implements IGsCommitGraphNodeAttribute {

        @Nullable
        private final GsRef firstSource;
        @Nullable
        private final GsRef secondSource;
        @Nullable
        private final GsRef mergeTarget;
        private final boolean isShelfMergeMessage;

        /**
         * Number of slots filled from regex groups; extractMergeMessage compares it to rank
         * competing matches.
         */
        private final int matchedEntriesCount;

        public MergeMessage(@Nullable GsRef firstSource, @Nullable GsRef secondSource, @Nullable GsRef mergeTarget, boolean shelfMergeMessage, int matchedEntriesCount) {
            this.firstSource = firstSource;
            this.secondSource = secondSource;
            this.mergeTarget = mergeTarget;
            this.isShelfMergeMessage = shelfMergeMessage;
            this.matchedEntriesCount = matchedEntriesCount;
        }

        @Nullable
        public GsRef getFirstSource() {
            return firstSource;
        }

        @Nullable
        public GsRef getSecondSource() {
            return secondSource;
        }

        @Nullable
        public GsRef getMergeTarget() {
            return mergeTarget;
        }

        public boolean isShelfMergeMessage() {
            return isShelfMergeMessage;
        }

        @Override
        public IGsCommitGraphPathAttribute.Type getType() {
            return IGsCommitGraphPathAttribute.Type.MERGE_COMMIT_MESSAGE;
        }
    }

}
