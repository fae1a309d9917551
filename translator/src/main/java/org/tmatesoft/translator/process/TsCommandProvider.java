/*
 * Holds an ordered list of command factories and sends each request to the first one whose
 * supportsCommandName accepts the command name. A caller first calls parseArguments with a command
 * line, then passes the resulting arguments to createCommand, which finds the factory again
 * through the arguments' own command name. Both return null when no factory matches, and the
 * description getters read from the same list.
 */
package org.tmatesoft.translator.process;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsException;

public class TsCommandProvider<Env extends ITsCommandEnvironment> {

    /**
     * Kept in registration order; nothing removes or reorders entries.
     */
    private final List<ITsCommandFactory<? extends ITsArguments, Env, ? extends TsAbstractCommand<?, ?>>> factories =
        new ArrayList<ITsCommandFactory<? extends ITsArguments, Env, ? extends TsAbstractCommand<?,?>>>();

    /**
     * First match wins, so if two factories accept the same name the one registered earlier
     * handles it. A null name goes to whichever factory accepts null, for example a
     * TsDefaultCommandFactory whose description has no command name.
     */
    @Nullable
    private ITsCommandFactory<? extends ITsArguments, Env, ? extends TsAbstractCommand<?, ?>> findFactory(@Nullable String command) {
        for (ITsCommandFactory<? extends ITsArguments, Env, ? extends TsAbstractCommand<?, ?>> factory : factories) {
            if (factory.supportsCommandName(command)) {
                return factory;
            }
        }
        return null;
    }

    public void registerCommand(ITsCommandFactory<? extends ITsArguments, Env, ? extends TsAbstractCommand<?,?>> factory) {
        factories.add(factory);
    }

    public boolean hasRegisteredCommand(String commandName) {
        return findFactory(commandName) != null;
    }

    @Nullable
    public <Args extends ITsArguments> Args parseArguments(@NotNull ITsCommandLine commandLine) throws TsException {
        String commandName = commandLine.getCommandName();
        // The cast is unchecked; Args is whatever type the caller assigns the result to.
        ITsCommandFactory<Args, Env, ? extends TsAbstractCommand<?, ?>> factory =
            (ITsCommandFactory<Args, Env, ? extends TsAbstractCommand<?,?>>) findFactory(commandName);
        if (factory == null) {
            return null;
        }
        return factory.parseArguments(commandLine);
    }

    @Nullable
    public <Args extends ITsArguments> TsAbstractCommand<?, ?> createCommand(@NotNull Env environment, @NotNull Args arguments) throws TsException {
        // Uses the command name stored in the arguments, not a separate parameter, so the command
        // is built by the factory that matches the name the arguments carry.
        String commandName = arguments.getCommandName();
        ITsCommandFactory<Args, Env, ? extends TsAbstractCommand<?, ?>> factory =
            (ITsCommandFactory<Args, Env, ? extends TsAbstractCommand<?, ?>>) findFactory(commandName);
        if (factory == null) {
            return null;
        }
        return factory.createCommand(environment, arguments);
    }

    @Nullable
    public TsCommandDescription getCommandDescription(@NotNull String commandName) {
        ITsCommandFactory<? extends ITsArguments, Env, ? extends TsAbstractCommand<?,?>> factory = findFactory(commandName);
        if (factory != null) {
            return factory.getDescription();
        }
        return null;
    }

    /**
     * One entry per registered factory in registration order, including any factories that share a
     * name.
     */
    @NotNull
    public List<TsCommandDescription> getCommandDescriptions() {
        List<TsCommandDescription> descriptions = new ArrayList<TsCommandDescription>();
        for (ITsCommandFactory<? extends ITsArguments, Env, ? extends TsAbstractCommand<?,?>> factory : factories) {
            descriptions.add(factory.getDescription());
        }
        return descriptions;
    }
}
