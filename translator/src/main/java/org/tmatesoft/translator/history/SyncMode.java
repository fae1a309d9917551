/*
 * Lists two synchronization modes; the constants carry no data or behavior here.
 */
package org.tmatesoft.translator.history;

public enum SyncMode {
  LATEST_REVISION, METADATA_OF_PARENTS
}
