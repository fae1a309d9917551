package org.tmatesoft.translator.history;

/**
 * Describes available root modes
 */
public enum RootMode
{
    FROM_TRANSLATION_ROOT,
    FROM_BRANCHES_BINDING;
}
