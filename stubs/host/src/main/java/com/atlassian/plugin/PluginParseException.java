// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}
