package org.tmatesoft.translator.repository.auth;

import java.io.File;

import org.jetbrains.annotations.Nullable;

/**
 * Both lookups accept a null realm and may return null.
 */
public interface ITsCertificateProvider {
    @Nullable
    File getCertificateFile(@Nullable String realm);

    @Nullable
    String getCertificatePassword(@Nullable String realm);
}
