package org.eclipse.jgit.lib;

/**
 * The project's own unchecked exception for a configuration value that cannot be read as the
 * requested type. Kept in JGit's package, where the project's code imports it from.
 */
public class ConfigIllegalValueException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public ConfigIllegalValueException(String message) {
        super(message);
    }
}
