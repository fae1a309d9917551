/*
 * Single-method contract for components whose resources a cleanup job can purge.
 */
package org.tmatesoft.subgit.stash.mirror.util;

public interface ISgCleanable {

  void cleanup();

}
