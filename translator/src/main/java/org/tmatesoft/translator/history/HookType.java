package org.tmatesoft.translator.history;

/**
 * Describes available hook types
 */
enum HookType
{

    /**
     * Svn hook
     */
    SVN_HOOK, /** Git hook */
    GIT_HOOK
}
