/*
 * Carries the SVN credentials for one authentication id. Loader obtains a Builder for that id from
 * the repository options builder and copies every credential field from a TsCredentialsConfig into
 * it. The options object is then constructed from a Builder, reading each field once through
 * private helpers. File, String and char[] values are stored as the same references the builder
 * holds, so the builder and the built options share the passphrase and password arrays.
 */
package org.tmatesoft.translator.config;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TsSvnAuthenticationOptions {

    /**
     * Binds one credentials config to the repository builder under a given id; nothing is built
     * until the repository builder builds.
     */
    public static class Loader {
        @NotNull
        private TsRepositoryOptions.Builder repositoryOptionsBuilder;
        @NotNull
        private TsCredentialsConfig credentialsConfig;
        @NotNull
        private String authenticationId;

        public Loader(@NotNull TsRepositoryOptions.Builder repositoryOptionsBuilder, @NotNull TsCredentialsConfig credentialsConfig, @NotNull String authenticationId) {
            this.repositoryOptionsBuilder = repositoryOptionsBuilder;
            this.credentialsConfig = credentialsConfig;
            this.authenticationId = authenticationId;
        }

        public void load() {
            // The values reach the repository options only through the builder returned here;
            // load() itself returns nothing.
            final TsSvnAuthenticationOptions.Builder builder = repositoryOptionsBuilder.addAuthenticationOptions(authenticationId);
            builder.setUserName(credentialsConfig.getUserName());
            builder.setPassword(credentialsConfig.getPassword());
            builder.setSshKeyPath(credentialsConfig.getSshKeyPath());
            builder.setSshKeyPassphrase(credentialsConfig.getSshKeyPassphrase());
            builder.setSslClientCertPath(credentialsConfig.getSslClientCertPath());
            builder.setSslClientCertPassphrase(credentialsConfig.getSslClientCertPassphrase());
            builder.setPasswordsPath(credentialsConfig.getPasswordsPath());
            builder.setSubversionConfigPath(credentialsConfig.getSubversionConfigPath());
            builder.setCredentialsHelper(credentialsConfig.getCredentialsHelper());
            // This is copied as a plain boolean, so an unset value in the config arrives here as
            // whatever the credentials config reports.
            builder.setUseDefaultSubversionConfigPath(credentialsConfig.isUseDefaultSubversionConfigPath());
        }
    }

    @NotNull
    private String authenticationId;
    @Nullable
    private final String userName;
    @Nullable
    private final char[] password;
    @Nullable
    private final File sshKeyPath;
    @Nullable
    private final char[] sshKeyPassphrase;
    @Nullable
    private final File sslClientCertificatePath;
    @Nullable
    private final char[] sslClientCertificatePassphrase;
    @Nullable
    private final File passwordsPath;
    @Nullable
    private final File subversionConfigPath;
    /**
     * A primitive, so it is false when the builder never set it.
     */
    private final boolean useDefaultSubverisonConfigPath;
    @Nullable
    private final TsProgramDefinition credentialsHelper;

    /**
     * Takes a snapshot of the builder. Later setter calls on the builder do not change this
     * object, but edits to the contents of a shared char array do.
     */
    public TsSvnAuthenticationOptions(@NotNull Builder builder) {
        authenticationId = getAuthenticationId(builder);
        userName = getUserName(builder);
        password = getPassword(builder);
        sshKeyPath = getSshKeyPath(builder);
        sshKeyPassphrase = getSshKeyPassphrase(builder);
        sslClientCertificatePath = getSslClientCertPath(builder);
        sslClientCertificatePassphrase = getSslClientCertPassphrase(builder);
        passwordsPath = getPasswordsPath(builder);
        subversionConfigPath = getSubversionConfigPath(builder);
        useDefaultSubverisonConfigPath = isUseDefaultSubversionConfigPath(builder);
        credentialsHelper = getCredentialsHelper(builder);
    }

    @NotNull
    public String getAuthenticationId() {
        return authenticationId;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public char[] getPassword() {
        return password;
    }

    /**
     * Each private helper reads one builder getter; together they give the constructor one read
     * per field.
     */
    @NotNull
    private String getAuthenticationId(@NotNull Builder builder) {
        return builder.getAuthenticationId();
    }

    @Nullable
    private String getUserName(@NotNull Builder builder) {
        return builder.getUserName();
    }

    @Nullable
    private char[] getPassword(Builder builder) {
        return builder.getPassword();
    }

    @Nullable
    private File getSshKeyPath(@NotNull Builder builder) {
        return builder.getSshKeyPath();
    }

    @Nullable
    private char[] getSshKeyPassphrase(Builder builder) {
        return builder.getSshKeyPassphrase();
    }

    @Nullable
    private File getSslClientCertPath(@NotNull Builder builder) {
        return builder.getSslClientCertPath();
    }

    @Nullable
    private char[] getSslClientCertPassphrase(Builder builder) {
        return builder.getSslClientCertPassphrase();
    }

    private File getSubversionConfigPath(Builder builder) {
        return builder.getSubversionConfigPath();
    }

    private boolean isUseDefaultSubversionConfigPath(Builder builder) {
        return builder.isUseDefaultSubversionConfigPath();
    }

    @Nullable
    private TsProgramDefinition getCredentialsHelper(Builder builder) {
        return builder.getCredentialsHelper();
    }

    /**
     * The public getters return stored references directly; a caller that clears a returned char
     * array also clears it in this object and in the builder.
     */
    public File getSshKeyPath() {
        return sshKeyPath;
    }

    public char[] getSshKeyPassphrase() {
        return sshKeyPassphrase;
    }

    public File getSslClientCertificatePath() {
        return sslClientCertificatePath;
    }

    public char[] getSslClientCertificatePassphrase() {
        return sslClientCertificatePassphrase;
    }

    public File getPasswordsPath() {
        return passwordsPath;
    }

    public File getSubversionConfigPath() {
        return subversionConfigPath;
    }

    private File getPasswordsPath(Builder builder) {
        return builder.getPasswordsPath();
    }

    public boolean isUseDefaultSubverisonConfigPath() {
        return useDefaultSubverisonConfigPath;
    }

    public TsProgramDefinition getCredentialsHelper() {
        return credentialsHelper;
    }


    /**
     * Only the authentication id is required up front; every other field stays null, or false,
     * until its setter is called.
     */
    public static class Builder {

        @NotNull
        private String authenticationId;
        @Nullable
        private String userName;
        @Nullable
        private char[] password;
        @Nullable
        private File sshKeyPath;
        @Nullable
        private char[] sshKeyPassphrase;
        @Nullable
        private File sslClientCertPath;
        @Nullable
        private char[] sslClientCertPassphrase;
        @Nullable
        private File passwordsPath;
        @Nullable
        private File subversionConfigPath;
        private boolean useDefaultSubversionConfigPath;
        @Nullable
        private TsProgramDefinition credentialsHelper;

        public Builder(@NotNull String authenticationId) {
            this.authenticationId = authenticationId;
        }

        public TsProgramDefinition getCredentialsHelper() {
            return credentialsHelper;
        }

        /**
         * Setters accept null and overwrite any earlier value without checks.
         */
        public void setCredentialsHelper(TsProgramDefinition file) {
            this.credentialsHelper = file;
        }

        public void setUseDefaultSubversionConfigPath(boolean use) {
            this.useDefaultSubversionConfigPath = use;
        }

        public boolean isUseDefaultSubversionConfigPath() {
            return useDefaultSubversionConfigPath;
        }

        public void setSubversionConfigPath(File path) {
            this.subversionConfigPath = path;
        }

        public File getSubversionConfigPath() {
            return subversionConfigPath;
        }

        public void setPasswordsPath(File path) {
            this.passwordsPath = path;
        }

        public File getPasswordsPath() {
            return passwordsPath;
        }

        @NotNull
        public TsSvnAuthenticationOptions build() {
            return new TsSvnAuthenticationOptions(this);
        }

        @NotNull
        public String getAuthenticationId() {
            return authenticationId;
        }

        @Nullable
        public String getUserName() {
            return userName;
        }

        /**
         * Stores the value as the user name; null leaves the options without one.
         */
        public void setUserName(@Nullable String defaultUser) {
            this.userName = defaultUser;
        }

        @Nullable
        public char[] getPassword() {
            return password;
        }

        public void setPassword(@Nullable char[] password) {
            this.password = password;
        }

        public File getSshKeyPath() {
            return sshKeyPath;
        }

        public void setSshKeyPath(File sshKeyPath) {
            this.sshKeyPath = sshKeyPath;
        }

        public char[] getSshKeyPassphrase() {
            return sshKeyPassphrase;
        }

        public void setSshKeyPassphrase(char[] sshKeyPassphrase) {
            this.sshKeyPassphrase = sshKeyPassphrase;
        }

        public File getSslClientCertPath() {
            return sslClientCertPath;
        }

        public void setSslClientCertPath(File sslClientCertPath) {
            this.sslClientCertPath = sslClientCertPath;
        }

        public char[] getSslClientCertPassphrase() {
            return sslClientCertPassphrase;
        }

        public void setSslClientCertPassphrase(char[] sslClientCertPassphrase) {
            this.sslClientCertPassphrase = sslClientCertPassphrase;
        }
    }
}
