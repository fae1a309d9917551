/*
 * Declares the per-repository synchronization queue that TsDaemon creates, starts once and polls
 * for idleness. Callers pass Git ref deltas on pre-receive, a user name on pre-commit, and run
 * fetch or push either synchronously with a listener or asynchronously.
 */
package org.tmatesoft.translator.daemon;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.messages.ITsSyncListener;
import org.tmatesoft.translator.util.TsException;

/**
 * Represents the synchronization queue which holds jobs
 * and processes them.
 */
public interface ITsSyncQueue {

  void preReceive(List<TsRefDelta> refDeltas, @NotNull ITsSyncListener listener) throws TsException;

  void postReceive() throws TsException;

  void preCommit(String username) throws TsException;

  void fetch(@NotNull ITsSyncListener listener) throws TsException;

  void fetchAsynchronously() throws TsException;

  void push(@NotNull ITsSyncListener listener) throws TsException;

  void pushAsynchronously() throws TsException;

  void start();

  boolean isIdle();
}
