// Stand-in host service: records the web-resource contexts a page of this thread requires.
package org.tmatesoft.subgit.stash.host;

import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.atlassian.webresource.api.assembler.RequiredResources;
import com.atlassian.webresource.api.assembler.WebResourceAssembler;

import java.util.LinkedHashSet;
import java.util.Set;

public class HostPageBuilder implements PageBuilderService, WebResourceAssembler, RequiredResources {
    private final ThreadLocal<Set<String>> contexts = new ThreadLocal<Set<String>>() {
        @Override
        protected Set<String> initialValue() {
            return new LinkedHashSet<String>();
        }
    };

    public WebResourceAssembler assembler() {
        return this;
    }

    public RequiredResources resources() {
        return this;
    }

    public RequiredResources requireContext(String context) {
        contexts.get().add(context);
        return this;
    }

    /**
     * The contexts required in this thread since the last call.
     */
    public Set<String> takeRequiredContexts() {
        Set<String> result = contexts.get();
        contexts.remove();
        return result;
    }
}
