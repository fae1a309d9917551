package com.miratra.svngitkit.core.operations;

import org.jetbrains.annotations.NotNull;

/**
 * The name of an svn remote, as used for its config subsection. Two ids are equal when their
 * names are equal.
 */
public class GsSvnRemoteId {
  /**
   * The remote named "svn", the default name git-svn gives its remote.
   */
  public static final GsSvnRemoteId DEFAULT = new GsSvnRemoteId("svn");

  @NotNull
  private final String name;

  public GsSvnRemoteId(@NotNull String name) {
    this.name = name;
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof GsSvnRemoteId && name.equals(((GsSvnRemoteId) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return name;
  }
}
