/*
 * Callbacks for reporting translation progress: a from-to range at the start, then a repository
 * event for each translated commit and a skip event for each skipped commit; DUMMY supplies a
 * shared implementation that ignores all three.
 */
package org.tmatesoft.translator.repository;

import org.jetbrains.annotations.NotNull;

public interface ITsTranslationListener {
  /**
   * No-op listener: translation start, translated commits and skipped commits are all ignored.
   */
  public ITsTranslationListener DUMMY = new ITsTranslationListener() {
    public void startTranslation(long from, long to) {}

    public void onTranslation(@NotNull TsRepositoryEvent repositoryEvent) {
    }

    public void onSkipCommit(@NotNull TsSkipCommitEvent skipCommitEvent) {
    }

  };

  public void startTranslation(long from, long to);

  public void onTranslation(@NotNull TsRepositoryEvent repositoryEvent);

  public void onSkipCommit(@NotNull TsSkipCommitEvent skipCommitEvent);
}
