/*
 * Receives conflict notifications: a list of conflicts already present, and a conflict head once
 * it is resolved.
 */
package org.tmatesoft.translator.repository;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public interface ITsConflictsListener {
  /**
   * No-op listener that ignores both callbacks, for callers with nothing to report to.
   */
  ITsConflictsListener DUMMY = new ITsConflictsListener() {
    public void onExistingConflicts(@NotNull List<TsConflict> existingConflicts) {
    }

    public void onResolvedConflictHead(@NotNull TsConflictHead conflictHead) {
    }
  };

  void onExistingConflicts(@NotNull List<TsConflict> existingConflicts);

  void onResolvedConflictHead(@NotNull TsConflictHead conflictHead);
}
