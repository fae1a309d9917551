/*
 * Bundles the inputs of a push task: a console, a collection of ref deltas, and for each mirror
 * stage an ordered list of commands. Callers fill a Builder through its setters and addCommandFor,
 * then call build. The task reads the commands back one stage at a time through getCommandsFor.
 */
package org.tmatesoft.subgit.stash.mirror.tasks;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.tmatesoft.subgit.stash.mirror.SgMirrorStage;
import org.tmatesoft.translator.hook.TsRefDelta;
import org.tmatesoft.translator.process.TsConsole;

public class SgPushTaskParameters {

    /**
     * Steps a push task can be asked to perform. The lists hold them in the order addCommandFor
     * received them, so the declaration order here sets no order of its own.
     */
    public enum Command {
        SYNC_WITH_DELTAS,
        SYNC,
        PRE_RECEIVE,
        FETCH,
        POST_RECEIVE
    }

    private final TsConsole console;
    private final Collection<TsRefDelta> refDeltas;
    private final Map<SgMirrorStage,List<Command>> commands;

    public SgPushTaskParameters(TsConsole console, Collection<TsRefDelta> refDeltas, Map<SgMirrorStage, List<Command>> commands) {
        this.console = console;
        this.refDeltas = refDeltas;
        this.commands = commands;
    }

    public TsConsole getConsole() {
        return console;
    }

    public Collection<TsRefDelta> getRefDeltas() {
        return refDeltas;
    }

    /**
     * Returns the commands registered for the stage. When none were added it returns an immutable
     * empty list, so callers can iterate without a null check.
     */
    public List<Command> getCommandsFor(SgMirrorStage repositoryType) {
        List<Command> commands = this.commands.get(repositoryType);
        return commands != null ? commands : Collections.<Command>emptyList();
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private TsConsole console;
        private Collection<TsRefDelta> refDeltas;
        private Map<SgMirrorStage, List<Command>> commands = new HashMap<SgMirrorStage, List<Command>>();

        public Builder setConsole(TsConsole console) {
            this.console = console;
            return this;
        }

        public Builder setRefDeltas(Collection<TsRefDelta> refDeltas) {
            this.refDeltas = refDeltas;
            return this;
        }

        /**
         * Creates the stage's list on first use and then appends to it. Adding the same command
         * twice for a stage stores it twice; FETCH then SYNC for one stage gives [FETCH, SYNC].
         */
        public Builder addCommandFor(SgMirrorStage type, Command command) {
            if (!commands.containsKey(type)) {
                commands.put(type, new LinkedList<Command>());
            }
            commands.get(type).add(command);
            return this;
        }

        /**
         * A console or ref deltas that were never set reach the new object as null.
         */
        public SgPushTaskParameters build() {
            return new SgPushTaskParameters(console, refDeltas, commands);
        }

    }

}
