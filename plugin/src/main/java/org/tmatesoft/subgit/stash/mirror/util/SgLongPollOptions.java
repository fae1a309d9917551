/*
 * Immutable pair of a long-poll interval and an enabled flag, stored exactly as given.
 */
package org.tmatesoft.subgit.stash.mirror.util;

public class SgLongPollOptions {

  private final int interval;
  private final boolean enabled;

  public SgLongPollOptions(int interval, boolean enabled) {
    this.interval = interval;
    this.enabled = enabled;
  }

  public int getInterval() {
    return interval;
  }

  public boolean isEnabled() {
    return enabled;
  }

}
