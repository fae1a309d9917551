/*
 * Turns sync events into readable progress lines for the pushing client and sends each through an
 * ITsMessageSender. The counters start, end and progress are reset when each translation or
 * conflict-resolution phase begins and ends. onProgressRange fills them in, and onTranslation and
 * onSkipCommit advance them and put a right-aligned counter in front of each line.
 * lastReportedRevision carries over between phases and sets the width of labels for skipped
 * commits. Branch names are mapped between Git refs and SVN paths through the single location's
 * layout.
 */
package org.tmatesoft.translator.daemon;

import com.miratra.svngitkit.core.operations.GsBranchBinding;
import com.miratra.svngitkit.core.operations.GsObjectId;
import com.miratra.svngitkit.core.operations.GsRef;

import java.util.Arrays;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.config.TsLocationOptions;
import org.tmatesoft.translator.config.TsRepositoryOptions;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.messages.TsConflictResolutionDoneMessage;
import org.tmatesoft.translator.messages.TsProgressRangeMessage;
import org.tmatesoft.translator.messages.TsSkipCommitMessage;
import org.tmatesoft.translator.messages.TsStartConflictResolutionMessage;
import org.tmatesoft.translator.messages.TsStartTranslationMessage;
import org.tmatesoft.translator.messages.TsSyncDoneMessage;
import org.tmatesoft.translator.messages.TsTranslationDoneMessage;
import org.tmatesoft.translator.messages.TsTranslationMessage;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.repository.TsRepositoryLayout;
import org.tmatesoft.translator.repository.TsTranslationDirection;

public class TsPreReceiveSyncListener implements ITsSyncListener {

    /**
     * Number of leading hex characters kept when a commit id is shown to the client.
     */
    public static final int ABBREVIATED_COMMIT_ID_LENGTH = 7;

    private final ITsMessageSender messageSender;
    private final TsRepositoryOptions options;

    /**
     * Set to -1 in the constructor and never reset by resetProgress, so it survives phase changes;
     * while negative, formatSkippedBranch uses r0.
     */
    private long lastReportedRevision;
    private long progress;
    /**
     * start and end stay at -1 until a progress range arrives; while either is negative,
     * formatProgress prints no counter.
     */
    private long start;
    private long end;

    public TsPreReceiveSyncListener(ITsMessageSender messageSender, TsRepositoryOptions options) {
        this.messageSender = messageSender;
        this.options = options;

        this.lastReportedRevision = -1;

        resetProgress();
    }

    private void resetProgress() {
        progress = 0;
        start = -1;
        end = -1;
    }

    private String abbreviate(GsObjectId commitId) {
        return commitId.toObjectId().abbreviate(ABBREVIATED_COMMIT_ID_LENGTH).name();
    }

    /**
     * Maps an SVN branch to the name of its bound Git ref. A null branch, no single location or no
     * binding each give an empty string instead of failing.
     */
    private String formatGitBranch(@Nullable String svnBranch) {
        if (svnBranch == null) {
            return "";
        }

        TsLocationOptions locationOptions = options.getSingleLocationOptions();
        if (locationOptions == null) {
            return "";
        }

        TsRepositoryLayout layout = locationOptions.getLayout();
        GsBranchBinding binding = layout.getBindingBySvnBranch(svnBranch);
        if (binding == null) {
            return "";
        }

        GsRef ref = binding.getGitRef();
        return ref.getName();
    }

    /**
     * Removes one leading and one trailing slash; for example "/branches/foo/" becomes
     * "branches/foo" and inner slashes stay.
     */
    private String formatSvnBranch(@Nullable String svnBranch) {
        if (svnBranch == null) {
            return "";
        }

        if (svnBranch.startsWith("/")) {
            svnBranch = svnBranch.substring("/".length());
        }
        if (svnBranch.endsWith("/")) {
            svnBranch = svnBranch.substring(0, svnBranch.length() - "/".length());
        }
        return svnBranch;
    }

    /**
     * Builds a run of dashes as wide as the revision label so skipped lines line up with
     * translated ones. For example, lastReportedRevision 1234 gives "r1234", which is five dashes
     * followed by " [skipped]".
     */
    private String formatSkippedBranch() {
        String revisionLabel;
        if (lastReportedRevision >= 0) {
            revisionLabel = "r" + lastReportedRevision;
        } else {
            //We know nothing before revision 0
            revisionLabel = "r0";
        }

        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < revisionLabel.length(); i++) {
            buffer.append("-");
        }

        buffer.append(" [skipped]");
        return buffer.toString();
    }

    @Override
    public void startTranslation(@NotNull TsStartTranslationMessage message) {
        if (message.getDirection() == TsTranslationDirection.GIT_TO_SVN) {
            sendMessage("Sending commits to SVN repository:");
        } else {
            sendMessage("Fetching revisions from SVN repository:");
        }

        resetProgress();
    }

    /**
     * Both directions set the same range; only SVN-to-Git also sets lastReportedRevision to the
     * range start.
     */
    @Override
    public void onProgressRange(@NotNull TsProgressRangeMessage message) {
        if (message.getDirection() == TsTranslationDirection.GIT_TO_SVN) {
            resetProgress();

            start = message.getFrom();
            progress = message.getFrom();
            end = message.getTo();
        } else {
            resetProgress();

            start = message.getFrom();
            progress = message.getFrom();
            end = message.getTo();

            lastReportedRevision = message.getFrom();
        }
    }

    @Override
    public void onTranslation(@NotNull TsTranslationMessage message) {
        // Git-to-SVN counts commits one at a time, while SVN-to-Git uses the revision number
        // itself as its position in the range.
        if (message.getDirection() == TsTranslationDirection.GIT_TO_SVN) {
            progress += 1;

            sendMessage("  %s%s => r%d %s",
                    formatProgress(),
                    abbreviate(message.getCommitId()),
                    message.getRevision(),
                    formatSvnBranch(message.getSvnBranch()));
        } else {
            progress = message.getRevision();

            sendMessage("  %sr%d => %s %s",
                    formatProgress(),
                    message.getRevision(),
                    abbreviate(message.getCommitId()),
                    formatGitBranch(message.getSvnBranch()));
        }

        // Recorded for both directions so that later skipped commits can size their dash label.
        lastReportedRevision = message.getRevision();
    }

    /**
     * Example: start 100, end 110, progress 103 give total 10 and the labels "[10/10]  " and
     * "[3/10]  ". These differ by one character, so one space of padding gives " [3/10]  ". A
     * total of 0 or 1 prints nothing.
     */
    private String formatProgress() {
        if (start < 0 || end < 0) {
            return "";
        }

        // Moving end up when progress passes it keeps the counter from ever showing more than the
        // total.
        if (progress > end) {
            end = progress;
        }

        long total = Math.abs(end - start);
        if (total <= 1) {
            return "";
        }

        String totalProgressLabel = "[" + total + "/" + total + "]  ";
        String currentProgressLabel = "[" + Math.abs(progress - start) + "/" + total + "]  ";

        StringBuilder buffer = new StringBuilder();
        for (int i = 0; i < Math.abs(totalProgressLabel.length() - currentProgressLabel.length()); i++) {
            buffer.append(' ');
        }

        buffer.append(currentProgressLabel);
        return buffer.toString();
    }

    @Override
    public void onSkipCommit(@NotNull TsSkipCommitMessage message) {
        // A skipped commit still advances the counter so the numbering stays continuous.
        progress += 1;

        sendMessage("  %s%s => %s",
                formatProgress(),
                abbreviate(message.getCommitId()),
                formatSkippedBranch());
    }

    @Override
    public void startConflictResolution(@NotNull TsStartConflictResolutionMessage message) {
        if (message.getDirection() == TsTranslationDirection.GIT_TO_SVN) {
            sendMessage("Recovering unsynced commits:");
        }

        resetProgress();
    }

    @Override
    public void doneConflictResolution(@NotNull TsConflictResolutionDoneMessage message) {
        // Only SVN-to-Git results are reported here; the Git-to-SVN header is sent from
        // startConflictResolution.
        if (message.getDirection() == TsTranslationDirection.SVN_TO_GIT) {
            if (message.getConflictHeads().isEmpty()) {
                sendMessage("Unsynced commits were successfully recovered");
            } else {
                sendMessage("Failed to recover unsynced commits");
            }

            // Updated refs are listed only when there are some, unlike doneTranslation, which
            // sends "up to date" for an empty list.
            if (!message.getUpdatedRefs().isEmpty()) {
                sendUpdatedRefs(message.getUpdatedRefs());
            }
        }

        resetProgress();
    }

    @Override
    public void doneTranslation(@NotNull TsTranslationDoneMessage message) {
        if (message.getDirection() == TsTranslationDirection.SVN_TO_GIT) {
            sendUpdatedRefs(message.getUpdatedRefs());
        }

        resetProgress();
    }

    private void sendUpdatedRefs(List<TsRefDelta> refDeltas) {
        if (refDeltas == null || refDeltas.isEmpty()) {
            sendMessage("  up to date");
        } else {
            StringBuilder buffer = new StringBuilder();

            buffer.append("Updating refs:");
            for (TsRefDelta refDelta : refDeltas) {
                // Each delta starts a new line before appendRefDelta runs; a no-change delta then
                // writes nothing after that newline.
                buffer.append('\n');
                appendRefDelta(buffer, refDelta);
            }

            sendMessage(buffer.toString());
        }
    }

    private void appendRefDelta(StringBuilder buffer, TsRefDelta refDelta) {
        if (refDelta.isNoChange()) {
            return;
        }

        // Additions and updates show the SVN branch, an arrow and the Git short name; updates also
        // show abbreviated old..new ids, and deletions show only the Git name.
        if (refDelta.isAddition()) {
            buffer.append("* [new ");
            if (refDelta.getRef().isTag()) {
                buffer.append("tag]         ");
            } else {
                buffer.append("branch]      ");
            }
            buffer.append(getSvnBranch(refDelta.getRef()));
            buffer.append(" -> ");
            buffer.append(getShortName(refDelta.getRef()));
        } else if (refDelta.isDeletion()) {
            buffer.append("- [deleted]         ");
            buffer.append(getShortName(refDelta.getRef()));
        } else {
            buffer.append("  ");
            buffer.append(abbreviate(refDelta.getOldObjectId()));
            buffer.append("..");
            buffer.append(abbreviate(refDelta.getNewObjectId()));
            buffer.append("  ");
            buffer.append(getSvnBranch(refDelta.getRef()));
            buffer.append(" -> ");
            buffer.append(getShortName(refDelta.getRef()));
        }
    }

    /**
     * Falls back to the Git short name when there is no single location or binding, so both sides
     * of the arrow then show the same name.
     */
    private String getSvnBranch(GsRef ref) {
        TsLocationOptions locationOptions = options.getSingleLocationOptions();
        if (locationOptions == null) {
            return getShortName(ref);
        }

        TsRepositoryLayout layout = locationOptions.getLayout();
        GsBranchBinding binding = layout.getBindingByGitRef(ref);
        if (binding == null) {
            return getShortName(ref);
        }

        return formatSvnBranch(binding.getSvnBranch());
    }

    /**
     * Local refs use their short name, tags their tag name, and any other ref its full toString
     * form.
     */
    private String getShortName(GsRef ref) {
        if (ref.isLocal()) {
            return ref.getShortName();
        } else if (ref.isTag()) {
            return ref.getTagName();
        }

        return ref.toString();
    }

    @Override
    public void failedTranslation(TsTranslationDoneMessage message, Throwable error) {
        // errors are not reported to the client
    }

    @Override
    public void syncDone(@NotNull TsSyncDoneMessage message) {
        if (message.getConflictHeads().isEmpty()) {
            sendMessage("Sync completed successfully");
        } else {
            sendMessage(TsConsole.createConflictsWarning(message.getConflictHeads()));
        }
    }

    /**
     * Text sent without args is not run through String.format, so a literal percent sign in it
     * stays as is. If formatting throws, for example %d given a string, the failure is logged and
     * the raw pattern is sent.
     */
    private void sendMessage(String message, Object... args) {
        if (args != null && args.length != 0) {
            try {
                message = String.format(message, args);
            } catch (Throwable th) {
                TsLogger.getLogger().info("Failed to format message: %s; args: %s", message, Arrays.toString(args));
            }
        }

        messageSender.sendMessage(message);
    }

}
