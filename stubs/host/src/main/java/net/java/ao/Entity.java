// Stand-in for the host API: only the members the plug-in calls.
package net.java.ao;

public interface Entity extends RawEntity<Integer> {
}
