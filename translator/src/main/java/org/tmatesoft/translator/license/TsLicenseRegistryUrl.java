package org.tmatesoft.translator.license;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.tmatesoft.translator.util.TsException;

public class TsLicenseRegistryUrl {

    public static void main(String[] args) {

        String p1 = "/a/a/a/a/a";
        String p2 = "\\a\\a\\a\\a\\a";
        String p3 = "/a\\a/a/a/a";

        TsLicenseRegistryUrl u1 = new TsLicenseRegistryUrl(FILE_SCHEME, p1);
        TsLicenseRegistryUrl u2 = new TsLicenseRegistryUrl(FILE_SCHEME, p2);
        TsLicenseRegistryUrl u3 = new TsLicenseRegistryUrl(FILE_SCHEME, p3);

        System.out.println("u1 = " + u1);
        System.out.println("u2 = " + u2);
        System.out.println("u3 = " + u3);

    }

    @Nullable
    public static TsLicenseRegistryUrl resolve(@Nullable String rawUrl) throws TsException {
        // Null or empty input gives null rather than an error.
        if (rawUrl == null || "".equals(rawUrl)) {
            return null;
        }

        // try Scheme-aware option
        if (FILE_SCHEME.applies(rawUrl)) {
            return FILE_SCHEME.createUrl(rawUrl);
        }

        // at least one Scheme should match
        throw TsException.create("Unknown registry URL '%s'", rawUrl);
    }

    public static final Scheme FILE_SCHEME = new Scheme("file://");

    private final Scheme scheme;
    private final String name;

    public TsLicenseRegistryUrl(Scheme scheme, String name) {
        this.scheme = scheme;
        // Only file-scheme names are normalized; names under any other scheme are kept exactly as
        // given.
        if (FILE_SCHEME.equals(scheme)) {
            this.name = normalizePath(name);
        } else {
            this.name = name;
        }
    }

    private String normalizePath(String name) {
        // Replaces the platform separator first and then backslashes, so on any platform C:\r\x
        // becomes C:/r/x.
        return name
                .replace(File.separatorChar, '/')
                .replace('\\', '/');
    }

    public Scheme getScheme() {
        return scheme;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsLicenseRegistryUrl url = (TsLicenseRegistryUrl) o;

        if (name != null ? !name.equals(url.name) : url.name != null) return false;
        if (scheme != null ? !scheme.equals(url.scheme) : url.scheme != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = scheme != null ? scheme.hashCode() : 0;
        result = 31 * result + (name != null ? name.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Scheme text followed by the name, so resolving this string for a file-scheme URL yields
        // an equal URL.
        return String.valueOf(scheme) + name;
    }

    public static class Scheme {
        private final String scheme;

        public Scheme(String scheme) {
            this.scheme = scheme;
        }

        public boolean applies(@NotNull String rawUrl) {
            return rawUrl.startsWith(scheme);
        }

        @NotNull
        public TsLicenseRegistryUrl createUrl(@NotNull String rawRegistryUrl) throws TsException {
            if (!applies(rawRegistryUrl)) {
                throw TsException.create("Invalid registry scheme '%s'", rawRegistryUrl);
            }
            return new TsLicenseRegistryUrl(this, removeSchemePrefix(rawRegistryUrl));
        }

        public String removeSchemePrefix(@NotNull String id) {
            if (applies(id)) {
                return id.substring(scheme.length());
            }
            return id;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            Scheme scheme1 = (Scheme) o;

            if (scheme != null ? !scheme.equals(scheme1.scheme) : scheme1.scheme != null) return false;

            return true;
        }

        @Override
        public int hashCode() {
            return scheme != null ? scheme.hashCode() : 0;
        }

        @Override
        public String toString() {
            return scheme;
        }
    }
}
