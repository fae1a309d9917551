/*
 * Base checked exception with printf-style messages, plus a wrap method that maps other throwables
 * onto TsException types. Authentication and network failures become TsUserException,
 * cancellations become TsCancelException, and anything else becomes a plain TsException.
 */
package org.tmatesoft.translator.util;

import com.miratra.svngitkit.core.exceptions.GsAuthenticationException;
import com.miratra.svngitkit.core.exceptions.GsCancelException;
import com.miratra.svngitkit.core.exceptions.GsNetworkException;

import org.jetbrains.annotations.Nullable;
import org.tmatesoft.svn.core.SVNAuthenticationException;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.translator.license.TsLicenseException;

public class TsException extends Exception {

    private static final long serialVersionUID = 1l;

    public static TsException create() {
        return create((String)null);
    }

    public static TsException create(Throwable cause, @Nullable String message, Object... values) {
        return new TsException(cause, message, values);
    }

    public static TsException create(String message, Object... values) {
        return new TsException(message, values);
    }

    protected TsException(Throwable cause, String message, Object... values) {
        // Formats only when values are given, so a message containing '%' with no values is kept
        // as written. For example, ("Failed %s", "x") gives "Failed x", and a null message stays
        // null.
        super(message != null && values != null && values.length > 0 ? String.format(message, values) : message != null ? message : null, cause);
    }

    protected TsException(String message, Object... values) {
        super(message != null && values != null && values.length > 0 ? String.format(message, values) : message != null ? message : null);
    }

    @Override
    public String getMessage() {
        // Never returns null; a missing message becomes "".
        final String message = super.getMessage();
        return message == null ? "" : message;
    }

    public static TsException wrap(Throwable e) {
        return wrap(e, null);
    }

    public static TsException wrap(Throwable e, @Nullable String message, Object... values) {
        // An existing TsException is returned as is only when no new message is requested.
        // Otherwise it is wrapped with that message.
        if (e instanceof TsException && message == null) {
            return (TsException) e;
        } else if (e instanceof TsLicenseException && e.getCause() != null) {
            // A license exception is unwrapped, and its cause is wrapped with no message or
            // values.
            return wrap(e.getCause());
        } else if (e instanceof SVNException && (e instanceof SVNAuthenticationException ||
                ((SVNException)e).getErrorMessage().getErrorCode().isAuthentication())) {

            // SVN authentication failures, detected by subclass or by error code, become user
            // exceptions that keep the original message. The given message and values are ignored.
            return new TsUserException(e, e.getMessage());

        } else if (e instanceof GsAuthenticationException || e instanceof GsNetworkException || GsNetworkException.isNetworkException(e)) {

            return new TsUserException(e, e.getMessage());

        } else {
            // Without an explicit message, the cause's own message is used.
            message = message != null ? message : e != null ? e.getMessage() : null;
            if (e instanceof GsCancelException) {
                // Cancellation is checked only after the authentication and network cases, and the
                // format values are not passed on.
                return new TsCancelException(e, message);
            }
            return new TsException(e, message, values);
        }
    }

}
