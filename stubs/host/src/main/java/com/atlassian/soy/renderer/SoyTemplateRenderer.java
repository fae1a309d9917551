// Stand-in for the host API: only the members the plug-in calls.
package com.atlassian.soy.renderer;

import java.util.Map;

public interface SoyTemplateRenderer {
    void render(Appendable out, String completeModuleKey, String templateName, Map<String, Object> data) throws SoyException;

    void render(Appendable out, String completeModuleKey, String templateName, Map<String, Object> data,
                Map<String, Object> injectedData) throws SoyException;
}
