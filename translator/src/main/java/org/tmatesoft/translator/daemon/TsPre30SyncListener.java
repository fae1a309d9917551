/*
 * Turns sync events into short indented text lines and sends each through the daemon environment.
 * It reports when translation starts, one line for each translated commit or revision, and a
 * conflict warning at the end. Events it does not override fall back to the adapter's versions.
 */
package org.tmatesoft.translator.daemon;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.messages.TsStartConflictResolutionMessage;
import org.tmatesoft.translator.messages.TsStartTranslationMessage;
import org.tmatesoft.translator.messages.TsSyncDoneMessage;
import org.tmatesoft.translator.messages.TsSyncListenerAdapter;
import org.tmatesoft.translator.messages.TsTranslationMessage;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.repository.TsTranslationDirection;

public class TsPre30SyncListener extends TsSyncListenerAdapter {

    private final TsDaemonEnvironment environment;

    public TsPre30SyncListener(TsDaemonEnvironment environment) {
        this.environment = environment;
    }

    @Override
    public void startTranslation(@NotNull TsStartTranslationMessage message) {
        // Any direction other than GIT_TO_SVN is reported as SVN-to-Git.
        if (message.getDirection() == TsTranslationDirection.GIT_TO_SVN) {
            environment.sendMessage("  translating Git commits to SVN revisions...");
        } else {
            environment.sendMessage("  translating SVN revisions to Git commits...");
        }
    }

    @Override
    public void startConflictResolution(@NotNull TsStartConflictResolutionMessage message) {
        // Only Git-to-SVN conflict resolution is announced; the other direction sends no line.
        if (message.getDirection() == TsTranslationDirection.GIT_TO_SVN) {
            environment.sendMessage("  recovering unsynced Git commits...");
        }
    }

    @Override
    public void onTranslation(@NotNull TsTranslationMessage message) {
        if (message.getDirection() == TsTranslationDirection.GIT_TO_SVN) {
            // The direction fixes the word order, so the source id always comes first.
            environment.sendMessage("    translated commit " + message.getCommitId() + " to revision " + message.getRevision());
        } else {
            environment.sendMessage("    translated revision " + message.getRevision() + " to commit " + message.getCommitId());
        }
    }

    @Override
    public void syncDone(@NotNull TsSyncDoneMessage message) {
        // A sync without conflicts sends nothing; only non-empty conflict heads produce the
        // warning built by TsConsole.
        if (!message.getConflictHeads().isEmpty()) {
            environment.sendMessage(TsConsole.createConflictsWarning(message.getConflictHeads()));
        }
    }
}
