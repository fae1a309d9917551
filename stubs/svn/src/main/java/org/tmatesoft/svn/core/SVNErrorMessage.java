// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

public class SVNErrorMessage  {
    private final SVNErrorCode code;
    private final String message;
    private final Throwable cause;

    public SVNErrorMessage() { this(SVNErrorCode.UNKNOWN, null, null); }

    private SVNErrorMessage(SVNErrorCode code, String message, Throwable cause) {
        this.code = code == null ? SVNErrorCode.UNKNOWN : code;
        this.message = message == null ? "" : message;
        this.cause = cause;
    }

    public static SVNErrorMessage create(SVNErrorCode code) { return new SVNErrorMessage(code, null, null); }
    /**
     * The message is used exactly as given: there are no format-argument overloads, unlike
     * SVNKit's create methods.
     */
    public static SVNErrorMessage create(SVNErrorCode code, String message) { return new SVNErrorMessage(code, message, null); }
    public static SVNErrorMessage create(SVNErrorCode code, Throwable cause) {
        return new SVNErrorMessage(code, cause == null ? null : String.valueOf(cause.getMessage()), cause);
    }

    public SVNErrorCode getErrorCode() { return code; }
    public String getMessage() { return message; }

    Throwable getCause() { return cause; }

    String getFullMessage() {
        if (message.matches("(?s)^[a-z]+: [EW]\\d{6}: .*")) return message;
        return "svn: E" + code.getCode() + ": " + (message.length() == 0 ? code.getDescription() : message);
    }

    @Override
    public String toString() { return getFullMessage(); }
}
