// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.repository;

public enum RefOrder {
}
