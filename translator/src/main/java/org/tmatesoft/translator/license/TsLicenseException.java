/*
 * Builds checked license exceptions whose cause is a Throwable produced by the TsLicenseHost
 * registered at the time. Each factory formats the message with String.format and asks the host
 * for a matching Throwable, so a host must be registered first: getInstance returns null until
 * then.
 */
package org.tmatesoft.translator.license;

public class TsLicenseException extends Exception {

    public TsLicenseException(
        String message, Throwable cause) {
        super(message, cause);
    }

    public static TsLicenseException createUserException(String format, Object... args) {
        Throwable t = TsLicenseHost.getInstance().createUserException(format, args);
        return new TsLicenseException(String.format(format, args), t);
    }

    public static TsLicenseException create(String format, Object... args) {
        Throwable t = TsLicenseHost.getInstance().createException(format, args);
        // A null args array leaves the message null here, while wrap falls back to the raw format
        // string.
        return new TsLicenseException(args != null ? String.format(format, args) : null, t);
    }

    public static TsLicenseException wrap(Throwable e) {
        // Uses the wrapped exception's own message as the format string.
        return wrap(e, e.getMessage());
    }

    public static TsLicenseException wrap(Throwable e, String format, Object... args) {
        Throwable t = TsLicenseHost.getInstance().wrap(e, format, args);
        return new TsLicenseException(args != null ? String.format(format, args) : format, t);
    }

}
