/*
 * Runs the pre-receive step of a Git push and picks one of three sync-queue actions based on the
 * pushed ref updates. A push updating only the fetch-sync command ref runs a fetch and waits,
 * reporting progress through a TsPreReceiveSyncListener. A push updating only the fetch-async
 * command ref starts a fetch without waiting. Every other push goes to the queue's preReceive with
 * the same listener, so translation progress reaches the client.
 */
package org.tmatesoft.translator.daemon;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.process.ITsCommandFactory;
import org.tmatesoft.translator.process.TsCommandDescription;
import org.tmatesoft.translator.process.TsDefaultCommandFactory;
import org.tmatesoft.translator.repository.ITsRepositorySync;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.util.TsException;

public class TsPreReceive extends TsGitDaemonCommand {

    /**
     * Refs under this prefix act as commands, not branches: pushing to one selects a fetch mode
     * instead of translating the push.
     */
    private static final String SUBGIT_COMMAND_NAMESPACE = "refs/subgit/command/";
    private static final String FETCH_SYNC_COMMAND = SUBGIT_COMMAND_NAMESPACE + "fetch-sync";
    private static final String FETCH_ASYNC_COMMAND = SUBGIT_COMMAND_NAMESPACE + "fetch-async";

    private static final TsCommandDescription DESCRIPTION = new TsCommandDescription.Builder()
            .setCommandName("pre-receive")
            .build();

    @NotNull
    public static ITsCommandFactory<TsGitDaemonCommand.Arguments, TsDaemonEnvironment, TsPreReceive> factory() {
        return TsDefaultCommandFactory.create(DESCRIPTION, TsGitDaemonCommand.Arguments.class, TsPreReceive.class);
    }

    public TsPreReceive(@NotNull TsDaemonEnvironment environment, @NotNull TsGitDaemonCommand.Arguments arguments) {
        super(environment, arguments);
    }

    @Override
    public void execute() throws TsException {
        final TsRepository repository = createRepository();
        final ITsRepositorySync repositorySync = repository.createSync();
        final ITsSyncQueue queue = getQueue(repositorySync);

        final List<TsRefDelta> refDeltas = getRefDeltas();
        // The listener is built before the branch is chosen; the asynchronous fetch path does not
        // use it.
        final ITsSyncListener syncListener = new TsPreReceiveSyncListener(getEnvironment(), getRepositoryOptions());

        // The sync check runs first, but the two names differ, so at most one of the first two
        // branches can match.
        if (isFetchSynchronously(refDeltas)) {
            queue.fetch(syncListener);
        } else if (isFetchAsynchronously(refDeltas)) {
            queue.fetchAsynchronously();
        } else {
            queue.preReceive(refDeltas, syncListener);
        }
    }

    @NotNull
    private List<TsRefDelta> getRefDeltas() {
        return getArguments().getRefDeltas();
    }

    private boolean isFetchSynchronously(@Nullable List<TsRefDelta> refDeltas) {
        return singleReferenceNameEquals(refDeltas, FETCH_SYNC_COMMAND);
    }

    private boolean isFetchAsynchronously(@Nullable List<TsRefDelta> refDeltas) {
        return singleReferenceNameEquals(refDeltas, FETCH_ASYNC_COMMAND);
    }

    private boolean singleReferenceNameEquals(@Nullable List<TsRefDelta> refDeltas, @NotNull String referenceName) {
        // Null, empty and multi-ref lists never match, so a command ref pushed together with a
        // branch counts as an ordinary push.
        return refDeltas != null && refDeltas.size() == 1 && referenceName.equals(refDeltas.get(0).getRef().getName());
    }
}
