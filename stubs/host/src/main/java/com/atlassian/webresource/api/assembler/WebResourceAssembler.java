// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.webresource.api.assembler;

public interface WebResourceAssembler {
    RequiredResources resources();
}
