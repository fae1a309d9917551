/*
 * Lists three svn cleanup choices; the constants carry no data or behavior here.
 */
package org.tmatesoft.translator.history;

public enum SvnCleanupOption
{
  DELETE_SVN_DIRECTORY, DELETE_SVN_REFS, DELETE_SVN_CONFIG_OPTIONS;
}
