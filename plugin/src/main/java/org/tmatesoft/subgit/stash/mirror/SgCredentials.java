/*
 * Immutable holder for one set of login details, of type SIMPLE, SSL or SSH, with username and
 * password, SSL certificate path or content, SSH key path or content, passphrase, cache location
 * and SSH-agent use. Instances are made only through Builder. fromCredentials copies an existing
 * instance into a builder so single fields can be changed. Arrays are stored by reference in both
 * the builder and the result, so later changes to a caller's array show through.
 */
package org.tmatesoft.subgit.stash.mirror;

import java.io.File;

public class SgCredentials {

    private final boolean useCache;
    private final boolean useSshAgent;
    private final File cachePath;
    private final String userName;
    private final char[] password;
    private final char[] sslPassword;
    private final Type type;
    private final String sslCert;
    private final String sshKey;
    private final char[] passphrase;
    private final byte[] sshKeyValue;
    private final byte[] sslCertValue;

    /**
     * Copies the builder's fields as they are. build() has already set type, so it is never null
     * here.
     */
    private SgCredentials(Builder builder) {
        useCache = builder.useCache;
        cachePath = builder.cachePath;
        userName = builder.userName;
        password = builder.password;
        type = builder.type;
        sslPassword = builder.sslPassword;
        sslCert = builder.sslCert;
        sshKey = builder.sshKey;
        useSshAgent = builder.useSshAgent;
        passphrase = builder.passphrase;
        sshKeyValue = builder.sshKeyValue;
        sslCertValue = builder.sslCertValue;
    }

    public boolean isUseCache() {
        return useCache;
    }

    public File getCachePath() {
        return cachePath;
    }

    public String getUserName() {
        return userName;
    }

    public char[] getPassword() {
        return password;
    }

    public Type getType() {
        return type;
    }

    public char[] getSslPassword() {
        return sslPassword;
    }

    public String getSslCert() {
        return sslCert;
    }

    public String getSshKey() {
        return sshKey;
    }

    public char[] getPassphrase() {
        return passphrase;
    }

    public byte[] getSshKeyValue() {
        return sshKeyValue;
    }

    public byte[] getSslCertValue() {
        return sslCertValue;
    }

    public boolean isUseSshAgent() {
        return useSshAgent;
    }

    /**
     * Secrets appear only as presence flags ("true"/"false"), so this string can go to logs
     * without exposing them. The key and certificate paths are printed in full.
     */
    @Override
    public String toString() {
        return "SgCredentials{" +
                "type=" + type +
                ", useCache=" + useCache +
                ", cachePath='" + cachePath + '\'' +
                ", useSshAgent=" + useSshAgent +
                ", userName='" + userName + '\'' +
                ", sshKey='" + getSshKey() + '\'' +
                ", sslCert='" + getSslCert() + '\'' +
                ", password='" + (getPassword() != null) + '\'' +
                ", passphrase='" + (getPassphrase() != null) + '\'' +
                ", sshKeyValue='" + (getSshKeyValue() != null) + '\'' +
                ", sslCertValue='" + (getSslCertValue() != null) + '\'' +
                '}';
    }

    public static class Builder {
        private boolean useCache;
        private File cachePath;
        private String userName;
        private char[] password;
        private Type type;
        private String sslCert;
        private String sshKey;
        private boolean useSshAgent;
        private char[] passphrase;
        private char[] sslPassword;
        private byte[] sshKeyValue;
        private byte[] sslCertValue;

        /**
         * Copies every field, so a builder seeded this way and built unchanged gives an
         * equal-valued instance that shares the same arrays.
         */
        public Builder fromCredentials(SgCredentials credentials) {
            this.useCache = credentials.useCache;
            this.cachePath = credentials.cachePath;
            this.userName = credentials.userName;
            this.password = credentials.password;
            this.type = credentials.type;
            this.sslCert = credentials.sslCert;
            this.sshKey = credentials.sshKey;
            this.useSshAgent = credentials.useSshAgent;
            this.passphrase = credentials.passphrase;
            this.sslPassword = credentials.sslPassword;
            this.sshKeyValue = credentials.sshKeyValue;
            this.sslCertValue = credentials.sslCertValue;
            return this;
        }

        public Builder setType(Type type) {
            this.type = type;
            return this;
        }

        public Builder setSslCert(String sslCert) {
            this.sslCert = sslCert;
            return this;
        }

        public Builder setSshKey(String sshKey) {
            this.sshKey = sshKey;
            return this;
        }

        public Builder setPassphrase(char[] passphrase) {
            this.passphrase = passphrase;
            return this;
        }

        public Builder setUseCache(boolean useCache) {
            this.useCache = useCache;
            return this;
        }

        public Builder setCachePath(File cachePath) {
            this.cachePath = cachePath;
            return this;
        }

        public Builder setUserName(String userName) {
            this.userName = userName;
            return this;
        }

        public Builder setPassword(char[] password) {
            this.password = password;
            return this;
        }

        public Builder setSslPassword(char[] sslPassword) {
            this.sslPassword = sslPassword;
            return this;
        }

        public Builder setSshKeyValue(byte[] sshKeyValue) {
            this.sshKeyValue = sshKeyValue;
            return this;
        }

        public Builder setSslCertValue(byte[] sslCertValue) {
            this.sslCertValue = sslCertValue;
            return this;
        }

        public Builder setUseSshAgent(boolean isUseSshAgent) {
            this.useSshAgent = isUseSshAgent;
            return this;
        }

        /**
         * A missing type defaults to SIMPLE, and that default stays in the builder. Each call
         * makes a new instance, so one builder can produce several.
         */
        public SgCredentials build() {
            if (type == null) {
                type = Type.SIMPLE;
            }
            return new SgCredentials(this);
        }
    }

    public enum Type {
        SIMPLE,
        SSL,
        SSH
    }

    public static Builder builder() {
        return new Builder();
    }

}
