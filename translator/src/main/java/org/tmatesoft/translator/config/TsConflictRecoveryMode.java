/*
 * Declares three named modes for recovering from conflicts.
 */
package org.tmatesoft.translator.config;

public enum TsConflictRecoveryMode {
    FORCE_RECOVER,
    FAIL_HARD,
    CHECK_FAIL_SAFE_MODE,
}
