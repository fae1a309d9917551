/*
 * Post-receive hook whose ref deltas come from the collection given to its constructor, with the
 * parseRefDeltas override handing that stored list to the inherited hook logic.
 */
package org.tmatesoft.subgit.stash.web.hooks;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.hook.TsGitHook;
import org.tmatesoft.translator.hook.TsPostReceiveHook;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.process.TsProcessEnvironment;
import org.tmatesoft.translator.util.TsException;

public class SgExtendedPostReceiveHook extends TsPostReceiveHook {

    @NotNull
    private final List<TsRefDelta> refDeltas;

    public SgExtendedPostReceiveHook(@NotNull TsProcessEnvironment environment,
                                     @NotNull TsGitHook.Arguments arguments,
                                     @NotNull Collection<TsRefDelta> refDeltas) {
        super(environment, arguments);
        // Copied into a new list, so later changes to the caller's collection don't alter what the
        // hook reports.
        this.refDeltas = new ArrayList<TsRefDelta>(refDeltas);
    }

    @NotNull
    protected List<TsRefDelta> parseRefDeltas() throws TsException {
        // Returns the same list instance on each call, so a caller that modifies it changes later
        // results.
        return this.refDeltas;
    }
}
