/*
 * Exposes a repository directory and creates an ITsSyncQueue bound to the given TsDaemon.
 */
package org.tmatesoft.translator.repository;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.daemon.ITsSyncQueue;
import org.tmatesoft.translator.daemon.TsDaemon;

public interface ITsRepositorySync {

  @NotNull
  File getRepositoryDirectory();

  ITsSyncQueue createSyncQueue(TsDaemon daemon);
}
