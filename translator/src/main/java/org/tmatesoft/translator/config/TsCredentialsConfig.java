/*
 * Reads and writes authentication settings (user name, password, SSH key and passphrase, SSL
 * client certificate and passphrase, passwords file, credential helper and Subversion
 * configuration directory) through the config accessor inherited from TsSectionConfig. Each option
 * is declared against DUMMY_SECTION and goes through getOption on every read and write. Passphrase
 * and password getters turn the stored strings into char arrays and give null when the option is
 * unset. The Subversion directory option also accepts a marker value that stands for SVNKit's
 * default configuration directory.
 */
package org.tmatesoft.translator.config;

import java.io.File;

import org.tmatesoft.svn.core.wc.SVNWCUtil;

public class TsCredentialsConfig extends TsSectionConfig {

    private static final TsConfigOption USER = TsConfigOption.create(DUMMY_SECTION, "userName");
    private static final TsConfigOption PASSWORD = TsConfigOption.create(DUMMY_SECTION, "password");
    private static final TsConfigOption SSH_KEY_PATH = TsConfigOption.create(DUMMY_SECTION, "sshKeyFile");
    private static final TsConfigOption SSH_KEY_PASSPHRASE = TsConfigOption.create(DUMMY_SECTION, "sshKeyPassphrase");
    private static final TsConfigOption SSL_CLIENT_CERT_PATH = TsConfigOption.create(DUMMY_SECTION, "sslClientCertFile");
    private static final TsConfigOption SSL_CLIENT_CERT_PASSPHRASE = TsConfigOption.create(DUMMY_SECTION, "sslClientCertPassphrase");
    private static final TsConfigOption PASSWORDS_PATH = TsConfigOption.create(DUMMY_SECTION, "passwords");
    /**
     * Unlike the other options, this one is public, so code outside this class can name the
     * credential helper option directly.
     */
    public static final TsConfigOption CREDENTIALS_HELPER_PATH = TsConfigOption.create(DUMMY_SECTION, "credentialHelper");

    private static final TsConfigOption SUBVERSION_CONFIG_PATH = TsConfigOption.create(DUMMY_SECTION, "subversionConfigurationDirectory");

    private static final TsConfigOption USE_DEFAULT_SUBVERSION_CONFIG = TsConfigOption.create(DUMMY_SECTION, "useDefaultSubversionConfigurationDirectory");

    /**
     * When the Subversion configuration option holds exactly this string, getSubversionConfigPath
     * returns SVNKit's default configuration directory instead of resolving the value as a file.
     */
    public static final String DEFAULT_SUBVERSION_CONFIG_PATH = "@default@";

    public TsCredentialsConfig(TsConfigFile configFile, TsConfigSection defaultsSection, TsConfigSection section, String authId) {
        super(configFile, defaultsSection, section, authId);
    }

    public String getUserName() {
        return getConfig().getString(getOption(USER));
    }

    public char[] getPassword() {
        String pwd = getConfig().getString(getOption(PASSWORD));
        return toCharArray(pwd);
    }

    /**
     * Keeps null as null, so an unset option yields null rather than an empty array.
     */
    private char[] toCharArray(String pwd) {
        if (pwd != null) {
            return pwd.toCharArray();
        }
        return null;
    }

    public void setUserName(String userName) {
        getConfig().setString(getOption(USER), userName);
    }

    /**
     * The password is stored as a plain string, and a null argument throws NullPointerException in
     * the String constructor, so callers must pass an array.
     */
    public void setPassword(char[] password) {
        getConfig().setString(getOption(PASSWORD), new String(password));
    }

    public void setPasswordsPath(File passwordsFile) {
        getConfig().setFileTryRelative(getOption(PASSWORDS_PATH), passwordsFile);
    }

    public void setSubversionConfiguration(File subversionConfiguration) {
        getConfig().setFileTryRelative(getOption(SUBVERSION_CONFIG_PATH), subversionConfiguration);
    }

    public File getSshKeyPath() {
        return getConfig().getFile(getOption(SSH_KEY_PATH));
    }

    public char[] getSshKeyPassphrase() {
        return toCharArray(getConfig().getString(getOption(SSH_KEY_PASSPHRASE)));
    }

    public File getSslClientCertPath() {
        return getConfig().getFile(getOption(SSL_CLIENT_CERT_PATH));
    }

    public char[] getSslClientCertPassphrase() {
        return toCharArray(getConfig().getString(getOption(SSL_CLIENT_CERT_PASSPHRASE)));
    }

    public File getPasswordsPath() {
        return getConfig().getFile(getOption(PASSWORDS_PATH));
    }

    public File getSubversionConfigPath() {
        // The comparison is exact and case-sensitive, and calling equals on the constant handles
        // an unset option. For example, "@DEFAULT@" does not match and falls through to getFile.
        if (DEFAULT_SUBVERSION_CONFIG_PATH.equals(getConfig().getString(getOption(SUBVERSION_CONFIG_PATH), null))) {
            return SVNWCUtil.getDefaultConfigurationDirectory();
        }
        return getConfig().getFile(getOption(SUBVERSION_CONFIG_PATH));
    }

    /**
     * Reads false when the option is absent.
     */
    public boolean isUseDefaultSubversionConfigPath() {
        return getConfig().getBoolean(getOption(USE_DEFAULT_SUBVERSION_CONFIG), false);
    }

    public void setUseDefaultSubversionConfigPath(boolean use) {
        getConfig().setBoolean(getOption(USE_DEFAULT_SUBVERSION_CONFIG), use);
    }

    public TsProgramDefinition getCredentialsHelper() {
        return getConfig().getProgramDefinition(getOption(CREDENTIALS_HELPER_PATH));
    }
}
