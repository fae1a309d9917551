/*
 * Builds arguments and commands by reflection from two classes given at creation, and serves as
 * the ITsCommandFactory for one command name taken from its description. parseArguments calls the
 * arguments class's public constructor that takes an ITsCommandLine. createCommand calls the
 * command class's public constructor that takes the environment and the arguments. A TsException
 * thrown inside either constructor reaches the caller unchanged, and every other reflection
 * failure is wrapped in a TsException.
 */
package org.tmatesoft.translator.process;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsException;

public class TsDefaultCommandFactory<Args extends ITsArguments,
                                    Env extends ITsCommandEnvironment,
                                    Cmd extends TsAbstractCommand<Env, Args>>
        implements ITsCommandFactory<Args, Env, Cmd> {

    @NotNull
    private final TsCommandDescription description;
    @NotNull
    private final Class<Args> argumentsClass;
    @NotNull
    private final Class<Cmd> commandClass;

    @NotNull
    public static <Args extends ITsArguments,
            Env extends ITsCommandEnvironment,
            Cmd extends TsAbstractCommand<Env, Args>> TsDefaultCommandFactory<Args, Env, Cmd> create(
        TsCommandDescription description,
        Class<Args> argumentsClass,
        Class<Cmd> commandClass) {
        return new TsDefaultCommandFactory<Args, Env, Cmd>(description, argumentsClass, commandClass);
    }

    protected TsDefaultCommandFactory(@NotNull TsCommandDescription description, @NotNull Class<Args> argumentsClass, @NotNull Class<Cmd> commandClass) {
        this.description = description;
        this.argumentsClass = argumentsClass;
        this.commandClass = commandClass;
    }

    @NotNull
    public TsCommandDescription getDescription() {
        return description;
    }

    /**
     * A description with a null command name matches only a null request, so such a factory acts
     * as the handler when no command name is given. A named factory never matches null.
     */
    public boolean supportsCommandName(@Nullable String commandName) {
        String expectedCommandName = description.getCommandName();
        if (expectedCommandName == null) {
            return commandName == null;
        }
        return expectedCommandName.equals(commandName);
    }

    @NotNull
    public Args parseArguments(@NotNull ITsCommandLine commandLine) throws TsException {
        try {

            // getConstructor finds only public constructors whose declared parameter type is
            // exactly ITsCommandLine.
            Constructor<Args> constructor = argumentsClass.getConstructor(ITsCommandLine.class);
            return constructor.newInstance(commandLine);

        } catch (NoSuchMethodException e) {
            throw TsException.wrap(e, "Invalid constructor for class %s", argumentsClass.getName());
        } catch (InvocationTargetException e) {
            // Unwraps the constructor's own TsException so its message reaches the user as is,
            // rather than under a reflection wrapper.
            Throwable targetException = e.getTargetException();
            if (targetException instanceof TsException) {
                throw (TsException) targetException;
            }
            throw TsException.wrap(e, "Failed to parse arguments: %s", e.getMessage());
        } catch (InstantiationException e) {
            throw TsException.wrap(e, "Failed to parse arguments: failed to instantiate class '%s'", argumentsClass.getName());
        } catch (IllegalAccessException e) {
            throw TsException.wrap(e, "Failed to parse arguments: illegal access to class '%s'", argumentsClass.getName());
        }
    }

    @NotNull
    public Cmd createCommand(@NotNull Env environment, @NotNull Args arguments) throws TsException {
    	try {
			// Looks up the constructor by the runtime classes of both objects, and getConstructor
			// matches declared parameter types exactly. A constructor declared with an interface
			// or supertype parameter, such as ITsCommandEnvironment, is therefore not found and
			// ends in the "Invalid constructor" error.
			Constructor<Cmd> constructor = commandClass.getConstructor(environment.getClass(), arguments.getClass());
			return constructor.newInstance(environment, arguments);
		} catch (NoSuchMethodException e) {
			throw TsException.wrap(e, "Invalid constructor for class %s", commandClass.getName());
		} catch (InvocationTargetException e) {
            Throwable targetException = e.getTargetException();
            if (targetException instanceof TsException) {
                throw (TsException) targetException;
            }
            throw TsException.wrap(e, "Failed to instantiate command %s", arguments.getCommandName());
		} catch (InstantiationException e) {
            throw TsException.wrap(e, "Failed to instantiate command %s", arguments.getCommandName());
		} catch (IllegalAccessException e) {
            throw TsException.wrap(e, "Failed to instantiate command %s", arguments.getCommandName());
		}
    }

}
