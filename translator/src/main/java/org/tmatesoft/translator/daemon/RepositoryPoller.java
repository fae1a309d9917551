/*
 * Polls a configured set of repositories in recurring rounds and runs submitted commands. A single
 * scheduler thread drives each round, whether it comes from schedulePolling or from collectPolls.
 * Each round rereads the shared daemon config, resizes the poll pool and appends one poll task per
 * repository to that repository's future in pollQueues. pollRepository reports the start and
 * outcome of each poll to a SyncListener, and it fetches only when the repository's daemon lock
 * file is absent. Commands go to their own pool, with no ordering against polls.
 */
package org.tmatesoft.translator.daemon;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.glassfish.jersey.internal.guava.ThreadFactoryBuilder;
import org.tmatesoft.translator.daemon.http.TsRestPollCollector;
import org.tmatesoft.translator.layout.RepositoryLayout;
import org.tmatesoft.translator.log.Logger;
import org.tmatesoft.translator.repository.InstanceNames;
import org.tmatesoft.translator.repository.Repository;
import org.tmatesoft.translator.repository.RepositoryLoader;
import org.tmatesoft.translator.repository.SyncTrigger;
import org.tmatesoft.translator.shared.PollerTask;
import org.tmatesoft.translator.shared.SharedDaemonDirectory;
import org.tmatesoft.translator.shared.SharedDaemonFeature;
import org.tmatesoft.translator.shared.SharedDaemonSettings;
import org.tmatesoft.translator.shared.SyncListener;
import org.tmatesoft.translator.shared.SyncStatus;
import org.tmatesoft.translator.util.TranslatorConfig;
import org.tmatesoft.translator.util.TranslatorException;

public class RepositoryPoller {

    private final File                    rootDir;
    private final DaemonContext                context;
    private final ThreadPoolExecutor      commandExecutor;
    private final ThreadPoolExecutor      pollExecutor;
    private final ScheduledExecutorService scheduler;

    /**
     * Maps each repository directory to the tail of its chained poll futures. Each new poll is
     * attached after the current tail. An entry is dropped once its directory leaves the
     * configured list, so a later poll of it starts a new chain.
     */
    final ConcurrentMap<File, CompletableFuture<Void>> pollQueues = new ConcurrentHashMap<File, CompletableFuture<Void>>();

    public RepositoryPoller( DaemonContext context, File rootDir ) {
        this.context = context;
        this.rootDir = rootDir;
        // Parallelism is read once here for both pools; updateParallelism later resizes only
        // pollExecutor.
        int maxParallelCommands = getSettings().getParallelism();
        /**
         * Submitted commands and repository polls use separate pools, both sized by the configured parallelism.
         * Polls of a single repository are chained one after another, polls of different repositories
         * run in parallel.
         */
        ThreadFactory threadFactory = new ThreadFactoryBuilder().setDaemon(true).build();
        // Core and maximum sizes are equal and the queue is unbounded, so work beyond the core
        // size waits in the queue instead of adding threads.
        commandExecutor = new ThreadPoolExecutor(
                maxParallelCommands,
                maxParallelCommands, // up to x threads...
                10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                threadFactory
        );
        // With 10 seconds of keep-alive and core timeout enabled, an idle daemon holds no pool
        // threads; daemon threads also do not keep the JVM running.
        commandExecutor.allowCoreThreadTimeOut(true);
        pollExecutor = new ThreadPoolExecutor(
                maxParallelCommands,
                maxParallelCommands, // up to x threads...
                10, TimeUnit.SECONDS, new LinkedBlockingQueue<>(),
                threadFactory
        );
        pollExecutor.allowCoreThreadTimeOut(true);
        // Being single-threaded, the scheduler runs polling rounds and collectPolls tasks strictly
        // one at a time, so their updates to pollQueues never interleave.
        this.scheduler = Executors.newSingleThreadScheduledExecutor(threadFactory);
    }

    public DaemonContext getContext() {
        return context;
    }

    /**
     * Counts only threads currently running a task; tasks still waiting in a queue do not make
     * this return false.
     */
    public synchronized boolean isIdle() {
        return pollExecutor.getActiveCount() == 0 && commandExecutor.getActiveCount() == 0;
    }

    /**
     * Builds a new settings object over the config file on each call instead of caching one.
     */
    public SharedDaemonSettings getSettings() {
        return new SharedDaemonSettings( new SharedDaemonDirectory( rootDir ).getConfigFile() );
    }

    /**
     * When the POLL feature is disabled at the time of this call, nothing is scheduled. The first
     * round starts after 1000 ms. Later rounds start a poll interval after the previous one ends;
     * that interval is read once, at scheduling time.
     */
    public synchronized void schedulePolling() {
        if ( !new SharedDaemonSettings( new SharedDaemonDirectory( rootDir ).getConfigFile() ).isEnabled( SharedDaemonFeature.POLL ) ) {
            return;
        }

        scheduler.scheduleWithFixedDelay( () -> {

            // changing the number of allowed parallel actions
            updateParallelism();

            final Collection<File> repositories;
            try {
                // Copying into a HashSet merges duplicate entries, so each repository gets at most
                // one poll per round, and it speeds up the contains checks used for pruning.
                repositories = new HashSet<File>( getSettings().getRepositories() );
            } catch ( TranslatorException e ) {
                Logger.get().error( e );
                // Returning normally skips this round but keeps the fixed-delay schedule; an
                // uncaught exception would cancel all later rounds.
                return;
            }

            // issuing async process for each repository this poller should watch
            for (File repo : repositories) {
                // Periodic polls report to SyncListener.NONE, so their outcome reaches only the
                // log.
                scheduleRepositoryPoll(repo, SyncListener.NONE );
            }

            // dropping queues which are not needed anymore
            final Collection<File> outdatedQueues = new HashSet<File>();
            for (File queueTarget : pollQueues.keySet()) {
                if ( !repositories.contains( queueTarget ) ) {
                    outdatedQueues.add( queueTarget );
                }
            }
            // Only the map entry is removed; a poll already queued or running for that repository
            // still runs.
            outdatedQueues.forEach( pollQueues::remove );
            Logger.get().debug("repository queues pruned: " + outdatedQueues );

        }, 1000, getSettings().getPollInterval(), TimeUnit.MILLISECONDS );
    }

    /**
     * Blocks the caller until the scheduler thread has queued the polls, then returns a future
     * that completes with one collector per selected repository once those polls end. A null
     * ungroupInstance selects every configured repository. If nothing matches, or the list cannot
     * be read, the future holds an empty list.
     */
    public synchronized Future<Collection<TsRestPollCollector>> collectPolls( String ungroupInstance ) throws InterruptedException, ExecutionException {
        return scheduler.submit( () -> {

            updateParallelism();

            final Collection<File> repositories;
            try {
                repositories = new HashSet<File>( getSettings().getRepositories() );
            } catch ( TranslatorException e ) {
                Logger.get().error( e );
                return CompletableFuture.<Collection<TsRestPollCollector>>completedFuture( Collections.emptyList() );
            }

            final Collection<CompletableFuture<Void>> queueConstructionFutures = new ArrayList<CompletableFuture<Void>>( repositories.size() );
            final Collection<TsRestPollCollector> result = new ArrayList<TsRestPollCollector>();
            for (File repo : repositories) {
                // Each repository is loaded just to compare its instance name; a load failure logs
                // and excludes it.
                if ( ungroupInstance != null ) { // filtering by instance name
                    try {
                        // loading the repository to read its instance name
                        final Repository instance = RepositoryLoader.load( repo );
                        // instance is not what was needed
                        if ( !InstanceNames.getName( instance ).equals( ungroupInstance ) ) {
                            continue;
                        }
                    } catch ( TranslatorException e ) {
                        Logger.get().error( e );
                        continue;
                    }
                }
                final TsRestPollCollector collector = new TsRestPollCollector();
                result.add( collector );
                // The returned future is the tail of that repository's chain, so waiting on it
                // also waits for polls queued earlier for the same repository.
                queueConstructionFutures.add( scheduleRepositoryPoll(repo, collector ) );
            }
            // allOf over zero futures completes at once, giving the empty result; otherwise the
            // list of collectors is returned after every poll has ended.
            return CompletableFuture.allOf( queueConstructionFutures.toArray( new CompletableFuture[0] ) ).thenApply( v -> result );
        } ).get();
    }

    /**
     * Setter order follows the rule that the core size may not exceed the maximum. To shrink from
     * 4 to 2, the core drops to 2 before the maximum; to grow from 2 to 4, the maximum rises to 4
     * first. An invalid setting such as 0 throws, is logged, and leaves the old size.
     */
    private void updateParallelism() {
        final int maxParallelCommands = getSettings().getParallelism();
        final int currentParallelCommands = pollExecutor.getCorePoolSize();
        Logger.get().debug("parallelization: " + maxParallelCommands + ", was " + currentParallelCommands );
        try {
            if ( maxParallelCommands < currentParallelCommands ) {
                pollExecutor.setCorePoolSize(maxParallelCommands);
                pollExecutor.setMaximumPoolSize(maxParallelCommands);
            } else if ( maxParallelCommands > currentParallelCommands ) {
                pollExecutor.setMaximumPoolSize(maxParallelCommands);
                pollExecutor.setCorePoolSize(maxParallelCommands);
            }
        } catch ( Throwable e ) {
            Logger.get().error( e );
        }
    }

    /**
     * compute is atomic per key, so concurrent callers for the same repository each append in
     * turn. The first task starts directly on pollExecutor; later ones run after the current tail
     * completes.
     */
    private CompletableFuture<Void> scheduleRepositoryPoll(File repo, SyncListener pollListener ) {
        final Runnable task = () -> pollRepository( getContext().getConfig(), repo, pollListener );
        return pollQueues.compute( repo, ( file, current ) -> {
            return current == null ? CompletableFuture.runAsync( task, pollExecutor ) : current.thenRunAsync( task, pollExecutor );
        } );
    }

    /**
     * Start is reported only after the repository loads. A failed load produces an ERROR result
     * with no preceding start. An existing lock file yields BUSY without fetching; otherwise a
     * POLL-triggered fetch runs, then OK is reported.
     */
    private static void pollRepository( TranslatorConfig config, File rootDir, SyncListener pollListener ) {
        try {
            final Repository repository = RepositoryLoader.load(rootDir);
            pollListener.onRepositorySyncStart( rootDir, InstanceNames.getName( repository ) );
            final RepositoryLayout state = repository.open(config).getLayout();
            if (!state.getDaemonDirectory().getLockFile().exists()) {
                Logger.get().info("repository at '%s' is idle, will poll", new Object[]{rootDir});
                new RepositoryFetch( state.getDaemonDirectory(), repository.getOptions(), config, SyncTrigger.POLL, "fetch command").run( pollListener );
                pollListener.onRepositorySyncDone(rootDir, SyncStatus.OK, null);
            } else {
                pollListener.onRepositorySyncDone(rootDir, SyncStatus.BUSY, null);
                Logger.get().info("repository at '%s' is not idle, skipping poll task", new Object[]{rootDir});
            }
        } catch (TranslatorException e) {
            pollListener.onRepositorySyncDone(rootDir, SyncStatus.ERROR, e);
            Logger.get().error(e, "error while polling repository at '%s'", rootDir);
        }
    }

    /**
     * Poller and root directory are set before submission so the task has them when it runs on
     * commandExecutor.
     */
    public Future<Void> submitCommand( PollerTask command ) {
        command.setPoller( this );
        command.setRootDir( rootDir );
        return commandExecutor.submit( command );
    }

}
