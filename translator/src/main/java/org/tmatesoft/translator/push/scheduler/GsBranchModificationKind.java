/*
 * Kinds of branch change that GsBranchModification records and combines.
 */
package org.tmatesoft.translator.push.scheduler;

public enum GsBranchModificationKind {
    CREATION,
    MODIFICATION,
    DELETION,
    REPLACEMENT, // deletion + creation = replacement
}
