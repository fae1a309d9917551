/*
 * Shared constants naming translator configuration options, each built by TsConfigOption.create
 * from a section, a second key and an option name.
 */
package org.tmatesoft.subgit.stash.mirror.util;

import org.tmatesoft.translator.config.TsConfigOption;
import org.tmatesoft.translator.config.TsConfigSection;

public class SgConfigOption {

  /**
   * Subversion authentication options all share the SVN_AUTH section and the second key "default":
   * configuration directory settings, user name and password, SSH key file and its passphrase, SSL
   * client certificate and its passphrase, and a passwords entry.
   */
  public static final TsConfigOption SVN_AUTH_CONFIG_DIRECTORY = TsConfigOption.create(TsConfigSection.SVN_AUTH, "default", "subversionConfigurationDirectory");
  public static final TsConfigOption SVN_AUTH_USE_DEFAULT_CONFIG_DIRECTORY = TsConfigOption.create(TsConfigSection.SVN_AUTH, "default", "useDefaultSubversionConfigurationDirectory");
  public static final TsConfigOption SVN_AUTH_USER_NAME = TsConfigOption.create(TsConfigSection.SVN_AUTH, "default", "userName");
  public static final TsConfigOption SVN_AUTH_PASSWORD = TsConfigOption.create(TsConfigSection.SVN_AUTH, "default", "password");
  public static final TsConfigOption SVN_AUTH_SSH_PASSPHRASE = TsConfigOption.create(TsConfigSection.SVN_AUTH, "default", "sshKeyFilePassphrase");
  public static final TsConfigOption SVN_AUTH_SSH_KEY_FILE = TsConfigOption.create(TsConfigSection.SVN_AUTH, "default", "sshKeyFile");
  public static final TsConfigOption SVN_AUTH_SSL_PASSPHRASE = TsConfigOption.create(TsConfigSection.SVN_AUTH, "default", "sslClientCertPassphrase");
  public static final TsConfigOption SVN_AUTH_SSL_CERT_FILE = TsConfigOption.create(TsConfigSection.SVN_AUTH, "default", "sslClientCertFile");
  public static final TsConfigOption SVN_AUTH_PASSWORDS = TsConfigOption.create(TsConfigSection.SVN_AUTH, "default", "passwords");

  /**
   * General Subversion connection options live in the SVN section and pass null as the second key:
   * HTTP spooling, read and connect timeouts, and the fetch interval.
   */
  public static final TsConfigOption SVN_HTTP_SPOOLING = TsConfigOption.create(TsConfigSection.SVN, null, "httpSpooling");
  public static final TsConfigOption SVN_READ_TIMEOUT = TsConfigOption.create(TsConfigSection.SVN, null, "readTimeout");
  public static final TsConfigOption SVN_CONNECT_TIMEOUT = TsConfigOption.create(TsConfigSection.SVN, null, "connectTimeout");
  public static final TsConfigOption SVN_FETCH_INTERVAL = TsConfigOption.create(TsConfigSection.SVN, null, "fetchInterval");

}
