/*
 * Holds the shared settings for registering a registration key with a repository: the repository,
 * an optional key file or already loaded key, a committers limit and the command line that started
 * the operation. Setters return the concrete subclass through self(), so calls can be chained
 * without casts. setup() turns a key file into a loaded TsLicense and fails with a user-facing
 * error when the file cannot be read or has no identifier. createNotEnoughPermissionsException
 * builds its message from the key file and command line set earlier.
 */
package org.tmatesoft.translator.client;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.license.TsLicense;
import org.tmatesoft.translator.license.TsLicenseException;
import org.tmatesoft.translator.process.ITsCommandLine;
import org.tmatesoft.translator.repository.ITsRepositoryArea;
import org.tmatesoft.translator.repository.TsRepository;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsPlatform;
import org.tmatesoft.translator.util.TsUserException;
import org.tmatesoft.translator.util.TsVersion;

/**
 * T is the concrete subclass type, and self() must return this same instance typed as T so that
 * chained setters keep the subclass's methods available.
 */
public abstract class TsAbstractRepositoryRegister<T extends TsAbstractRepositoryRegister<?>> {

    private final TsRepository repository;

    private File licenseFile;
    private TsLicense license;
    private int committersLimit;

    private ITsCommandLine commandLine;

    public TsAbstractRepositoryRegister(@NotNull TsRepository repository) {
        this.repository = repository;
        // Remains -1 unless setCommittersLimit is called.
        committersLimit = -1;
    }

    public int getCommittersLimit() {
        return committersLimit;
    }

    public TsAbstractRepositoryRegister<T> setCommittersLimit(int committersLimit) {
        this.committersLimit = committersLimit;
        return this;
    }

    protected abstract T self();

    @NotNull
    public TsRepository getRepository() {
        return repository;
    }

    public @NotNull TsPlatform getPlatform() {
        return repository.getPlatform();
    }

    public @NotNull File getRepositoryDirectory() {
        return repository.getRepositoryDirectory();
    }

    public @NotNull ITsRepositoryArea getRepositoryArea() {
        return repository.getRepositoryArea();
    }

    public File getLicenseFile() {
        return licenseFile;
    }

    public T setLicenseFile(File licenseFile) {
        this.licenseFile = licenseFile;
        return self();
    }

    public TsLicense getLicense() {
        return license;
    }

    public T setLicense(TsLicense license) {
        this.license = license;
        return self();
    }

    public ITsCommandLine getCommandLine() {
        return commandLine;
    }

    public T setCommandLine(ITsCommandLine commandLine) {
        this.commandLine = commandLine;
        return self();
    }

    /**
     * Acts only when a key file is set. In that case the file's key replaces any license given
     * through setLicense; otherwise a license set directly is kept unchanged. A read error is
     * wrapped with the file path, and a null key or a key without an identifier gives the same
     * "Invalid registration key" error, so setLicense is reached only with a key that has an id.
     */
    protected T setup() throws TsException {
        if (getLicenseFile() != null) {
            TsLicense license;
            try {
                license = TsLicense.readFromFile(getLicenseFile());
            } catch (TsLicenseException e) {
                throw TsUserException.wrap(e, "Failed to read a registration key from '%s'.", getLicenseFile());
            }
            if (license == null) {
                throw TsUserException.create("Invalid registration key at '%s'.", getLicenseFile());
            }
            String licenseId = license.getLicenseId();
            if (licenseId == null) {
                throw TsUserException.create("Invalid registration key at '%s'.", getLicenseFile());
            }

            setLicense(license);
        }

        return self();
    }

    /**
     * Builds the message from three choices. The key is described by its file when one is set. A
     * `sudo` hint repeating the command line is given only when a command line exists and the
     * platform is not Windows; otherwise the hint is generic. The verb falls back to "process"
     * when there is no command line. For example, if the command name is "install" and the key
     * file is /tmp/k, the message starts "Not enough permissions to install a registration key
     * '/tmp/k';".
     */
    protected TsException createNotEnoughPermissionsException() {
        String licenseDescriptor;
        if (getLicenseFile() == null) {
            licenseDescriptor = "a registration key";
        } else {
            licenseDescriptor = "a registration key '" + getLicenseFile() + "'";
        }
        String commandLineHint;
        if (getCommandLine() != null && getPlatform().getType() != TsPlatform.Type.WINDOWS) {
            commandLineHint = String.format("Type `sudo %s %s`", TsVersion.getInstance().getScriptName(), getCommandLine());
        } else {
            commandLineHint = String.format("Please retry as system administrator.");
        }
        String command = getCommandLine() == null ? "process" : getCommandLine().getCommandName();
        return TsUserException.create("Not enough permissions to %s %s;\n%s", command, licenseDescriptor, commandLineHint);
    }

}
