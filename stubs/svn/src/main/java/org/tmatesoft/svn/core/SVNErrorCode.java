// Stand-in for the Subversion client library: written from this project's callers (see README, stubs/svn).
package org.tmatesoft.svn.core;

import java.util.HashMap;
import java.util.Map;

/** Error codes carry Subversion's numbers, so that tool errors ("svn: E160013: ...") map back to them. */
public class SVNErrorCode  {
    private static final Map<Integer, SVNErrorCode> BY_NUMBER = new HashMap<Integer, SVNErrorCode>();

    public static final SVNErrorCode AUTHN_CREDS_UNAVAILABLE = define(215000, "Credential data unavailable");
    public static final SVNErrorCode CANCELLED = define(200015, "Operation cancelled");
    public static final SVNErrorCode CHECKSUM_MISMATCH = define(200014, "Checksum mismatch");
    public static final SVNErrorCode FS_CONFLICT = define(160024, "Merge conflict during commit");
    public static final SVNErrorCode FS_NOT_DIRECTORY = define(160016, "Attempt to treat a non-directory as a directory");
    public static final SVNErrorCode FS_NOT_FOUND = define(160013, "Filesystem has no item");
    public static final SVNErrorCode FS_PATH_SYNTAX = define(160005, "Invalid filesystem path syntax");
    public static final SVNErrorCode FS_TXN_OUT_OF_DATE = define(160028, "Transaction is out of date");
    public static final SVNErrorCode IO_ERROR = define(700000, "Input/output error");
    public static final SVNErrorCode RA_DAV_REQUEST_FAILED = define(175002, "RA layer request failed");
    public static final SVNErrorCode RA_NOT_AUTHORIZED = define(170001, "Authorization failed");
    public static final SVNErrorCode UNKNOWN = define(200000, "Unknown error");
    public static final SVNErrorCode XML_MALFORMED = define(130003, "XML data was not well-formed");

    private final int code;
    private final String description;

    public SVNErrorCode() { this(200000, "Unknown error"); }

    private SVNErrorCode(int code, String description) {
        this.code = code;
        this.description = description;
    }

    private static SVNErrorCode define(int code, String description) {
        SVNErrorCode errorCode = new SVNErrorCode(code, description);
        BY_NUMBER.put(code, errorCode);
        return errorCode;
    }

    /** The constant with this Subversion number, or a new code that carries the number. */
    public static synchronized SVNErrorCode getErrorCode(int code) {
        SVNErrorCode errorCode = BY_NUMBER.get(code);
        // An unlisted number gets a new code named "Error N" and is registered, so later calls
        // return that same instance; SVNKit gives UNKNOWN here instead.
        return errorCode != null ? errorCode : define(code, "Error " + code);
    }

    public int getCode() { return code; }

    public String getDescription() { return description; }

    /** Authentication (215xxx) and authorization (170001, 220001 unreadable path, 175013 forbidden) failures. */
    public boolean isAuthentication() {
        return code == 170001 || code == 220001 || code == 175013 || (code >= 215000 && code < 216000);
    }

    @Override
    public String toString() { return "E" + code + ": " + description; }
}
