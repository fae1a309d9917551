package org.tmatesoft.translator.repository.auth;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Both lookups accept a null username and may return null.
 */
public interface ITsCertificateProvider {
    @Nullable
    File getCertificateFile(@Nullable String username);

    @Nullable
    String getCertificatePassword(@Nullable String username);
}
