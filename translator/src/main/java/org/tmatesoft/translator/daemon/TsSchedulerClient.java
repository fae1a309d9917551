/*
 * Client for the daemon protocol that asks a daemon to start a shared daemon for a repository
 * directory and then reads back that daemon's information. It names SubGitSharedDaemon as the
 * class to launch and builds its command line from the repository path and a launch time limit.
 * The request packet carries the command start-shared-daemon with the repository path in portable
 * form; error responses are turned into exceptions before the daemon info is read.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.SubGitDaemon;
import org.tmatesoft.translator.SubGitSharedDaemon;
import org.tmatesoft.translator.io.TsPacket;
import org.tmatesoft.translator.process.TsCommandLine;
import org.tmatesoft.translator.process.TsDaemonInfo;
import org.tmatesoft.translator.repository.ITsCanceller;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

public class TsSchedulerClient extends TsDaemonClient {

    private static final String START_SHARED_DAEMON_COMMAND = "start-shared-daemon";

    public TsSchedulerClient(TsDaemonOptions daemonOptions, File repositoryDirectory, TsPlatform platform, ITsCanceller canceller, String clientName) {
        super(daemonOptions, repositoryDirectory, platform, canceller, clientName);
    }

    public TsDaemonInfo sendStartSchedulerCommand() throws TsException {
        final TsPacket request = buildStartSchedulerCommandPacket();
        // Sends the request, checks the response for errors, which must pass before the daemon
        // info is read.
        final TsPacket response = sendPacket(request, null);

        handleResponseErrors(request, response);

        return readDaemonInfo();
    }
    
    protected Class<?> getDaemonClass() {
        return SubGitSharedDaemon.class;
    }

    protected TsCommandLine buildDaemonCommandLine(long launchTimeLimit) {

        final TsCommandLine.Builder builder = new TsCommandLine.Builder();

        // The repository's absolute path is passed both as the Subversion repository option and as
        // the shared daemon option's value.
        builder.addOption(SubGitDaemon.SVN_REPOSITORY, getRepositoryDirectory().getAbsolutePath());
        builder.addOption(SubGitDaemon.LAUNCH_TIME_LIMIT, String.valueOf(launchTimeLimit));

        builder.addOption(SubGitDaemon.SHARED_DAEMON, getRepositoryDirectory().getAbsolutePath());

        return builder.build();
    }

    @NotNull
    private TsPacket buildStartSchedulerCommandPacket() throws TsException {
        final TsCommandLine.Builder builder = new TsCommandLine.Builder();

        builder.setCommandName(START_SHARED_DAEMON_COMMAND);
        builder.addValue(toPortablePath(getRepositoryDirectory()));

        final TsCommandLine commandLine = builder.build();

        return TsPacket.build(commandLine);
    }
}
