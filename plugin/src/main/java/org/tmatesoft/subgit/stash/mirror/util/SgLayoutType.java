package org.tmatesoft.subgit.stash.mirror.util;

/**
 * Selects how branches and tags are located in the Subversion repository.
 */
public enum SgLayoutType {

  /**
   * Standard svn layout structure [trunk/branches/tags].
   */
  AUTO,

  /**
   * User defined svn layout structure.
   */
  MANUAL,

  /**
   * Subdirectory layout structure with a prefix for directories.
   */
  DIRECTORY

}
