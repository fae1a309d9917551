// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.upm.api.license.event;

public class PluginLicenseCheckEvent extends PluginLicenseEvent {
}
