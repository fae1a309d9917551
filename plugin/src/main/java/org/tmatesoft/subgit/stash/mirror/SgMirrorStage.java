/*
 * Enumerates mirror stages; the STAGE setting defaults to INITIAL.
 */
package org.tmatesoft.subgit.stash.mirror;

public enum SgMirrorStage {
  INITIAL,
  CONFIGURED,
  INSTALLED,
  PAUSED,
  EXTERNAL_LOCAL,
  EXTERNAL_REMOTE,
  MISSING,
  UNKNOWN,
  LEGACY,
  PROJECT,
  GLOBAL,
  NO_LICENSE,
}
