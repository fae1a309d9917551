/*
 * Holds the result of a connection check: whether read access and write access were granted and an
 * error message. Instances are immutable and built through the chained setters of Builder; any
 * value not set stays false or null.
 */
package org.tmatesoft.subgit.stash.mirror.svn;

public class SgConnectionTest {

    private final boolean readAccess;
    private final boolean writeAccess;
    private final String errorMessage;

    private SgConnectionTest(Builder builder) {
        this.readAccess = builder.readAccess;
        this.writeAccess = builder.writeAccess;
        this.errorMessage = builder.errorMessage;
    }

    public boolean isReadAccess() {
        return readAccess;
    }

    public boolean isWriteAccess() {
        return writeAccess;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {

        private boolean readAccess;
        private boolean writeAccess;
        private String errorMessage;

        public Builder setIsReadAccess(boolean isReadAccess) {
            this.readAccess = isReadAccess;
            return this;
        }

        public Builder setIsWriteAccess(boolean isWriteAccess) {
            this.writeAccess = isWriteAccess;
            return this;
        }

        public Builder setErrorMessage(String error) {
            this.errorMessage = error;
            return this;
        }

        /**
         * Each call copies the builder's current values into a new result, so one builder can
         * produce several results.
         */
        public SgConnectionTest build() {
            return new SgConnectionTest(this);
        }
    }

}
