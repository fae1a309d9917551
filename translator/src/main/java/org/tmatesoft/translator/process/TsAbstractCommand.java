/*
 * Base class for runnable commands. It keeps the environment and arguments given at construction
 * and reaches the platform and console through the environment. Each instance starts with its own
 * TsUndoer. The undoer can be replaced, and undo() calls undoAll on whichever undoer is current.
 * Subclasses supply execute().
 */
package org.tmatesoft.translator.process;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.client.undo.ITsUndoer;
import org.tmatesoft.translator.client.undo.TsUndoer;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;

public abstract class TsAbstractCommand<Env extends ITsCommandEnvironment, Args extends ITsArguments> {

    private final Env environment;
    private final Args arguments;

    protected ITsUndoer undoer;

    protected TsAbstractCommand(@NotNull Env environment, @NotNull Args arguments) {
        this.environment = environment;
        this.arguments = arguments;
        undoer = new TsUndoer();
    }

    @NotNull
    public Env getEnvironment() {
        return environment;
    }

    @NotNull
    public Args getArguments() {
        return arguments;
    }

    @NotNull
    public TsPlatform getPlatform() {
        return getEnvironment().getPlatform();
    }

    @NotNull
    public TsConsole getConsole() {
        return getEnvironment().getConsole();
    }

    @NotNull
    public ITsUndoer getUndoer() {
        return undoer;
    }

    /**
     * The undoer must not be null, because undo() calls it without a check.
     */
    public void setUndoer(ITsUndoer undoer) {
        this.undoer = undoer;
    }

    public void undo() throws TsException {
        getUndoer().undoAll();
    }

    public abstract void execute() throws TsException;

}
