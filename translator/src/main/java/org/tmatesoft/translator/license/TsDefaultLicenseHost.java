/*
 * Connects the license code to the translator's logging and exception types. init registers an
 * instance as TsLicenseHost's host, and each method forwards its format string and arguments
 * unchanged to TsLogger, TsUserException or TsException.
 */
package org.tmatesoft.translator.license;

import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.util.TsException;
import org.tmatesoft.translator.util.TsUserException;

public class TsDefaultLicenseHost extends TsLicenseHost {

    public static void init() {
        TsLicenseHost.init(new TsDefaultLicenseHost());
    }

    public void logInfo(Throwable th, String format, Object... args) {
        TsLogger.getLogger().info(th, format, args);
    }

    public Throwable createUserException(String format, Object... args) {
        return TsUserException.create(format, args);
    }

    public Throwable createException(String format, Object... args) {
        return TsException.create(format, args);
    }

    public Throwable wrap(Throwable th, String format, Object... args) {
        return TsException.wrap(th, format, args);
    }

}
