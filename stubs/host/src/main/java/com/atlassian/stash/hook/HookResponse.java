// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.stash.hook;

import java.io.PrintWriter;

public interface HookResponse {
    PrintWriter out();

    PrintWriter err();
}
