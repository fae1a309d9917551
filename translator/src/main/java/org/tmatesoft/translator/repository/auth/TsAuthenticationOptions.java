/*
 * Holds one fixed set of Subversion authentication settings: an optional user name, password,
 * private key file and passphrase, two flags, an optional runtime credential storage, and two maps
 * from string keys to boolean answers. The constructor stores each argument as given and the
 * getters return the same references, so the two maps stay mutable and are shared with whoever
 * passed them in.
 */
package org.tmatesoft.translator.repository.auth;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.internal.wc.ISVNAuthenticationStorage;

public class TsAuthenticationOptions {

    /**
     * Preset with no credentials and no storage, both flags true and two empty maps. The maps are
     * created once, and the getters return them, so anything written into them through DEFAULT is
     * seen by every later user of DEFAULT.
     */
    public static final TsAuthenticationOptions DEFAULT = new TsAuthenticationOptions(
        null,
        null,
        null,
        null,
        true,
        true,
        null,
        new HashMap<>(),
        new HashMap<>()
    );

    @Nullable
    private final String username;
    @Nullable
    private final String password;
    @Nullable
    private final File privateKey;
    @Nullable
    private final String passphrase;
    private final boolean nonInteractive;
    private final boolean trustServerCertificate;
    @Nullable
    private final ISVNAuthenticationStorage runtimeStorage;
    private final Map<String, Boolean> canStorePasswordAnswersCache;
    private final Map<String, Boolean> canStorePassphraseAnswersCache;

    /**
     * No argument is checked or copied, and null is accepted for the four credential values and
     * the storage, matching the field annotations.
     */
    public TsAuthenticationOptions(
        String username,
        String password,
        File privateKey,
        String passphrase,
        boolean nonInteractive,
        boolean trustServerCertificate,
        ISVNAuthenticationStorage runtimeStorage,
        Map<String, Boolean> canStorePasswordAnswersCache,
        Map<String, Boolean> canStorePassphraseAnswersCache) {
        this.username = username;
        this.password = password;
        this.privateKey = privateKey;
        this.passphrase = passphrase;
        this.nonInteractive = nonInteractive;
        this.trustServerCertificate = trustServerCertificate;
        this.runtimeStorage = runtimeStorage;
        this.canStorePasswordAnswersCache = canStorePasswordAnswersCache;
        this.canStorePassphraseAnswersCache = canStorePassphraseAnswersCache;
    }

    @Nullable
    public String getUsername() {
        return username;
    }

    @Nullable
    public String getPassword() {
        return password;
    }

    @Nullable
    public File getPrivateKey() {
        return privateKey;
    }

    @Nullable
    public String getPassphrase() {
        return passphrase;
    }

    public boolean isNonInteractive() {
        return nonInteractive;
    }

    public boolean isTrustServerCertificate() {
        return trustServerCertificate;
    }

    @Nullable
    public ISVNAuthenticationStorage getRuntimeStorage() {
        return runtimeStorage;
    }

    /**
     * Returns the stored map itself, not a copy, so a caller that puts an entry changes this
     * object's state; the same holds for the passphrase map below.
     */
    public Map<String, Boolean> getCanStorePasswordAnswersCache() {
        return canStorePasswordAnswersCache;
    }

    public Map<String, Boolean> getCanStorePassphraseAnswersCache() {
        return canStorePassphraseAnswersCache;
    }

}
