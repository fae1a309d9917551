/*
 * Prints registration progress to the console. startRegister prints the header, registerLicense
 * prints a summary of the key and its remaining repository quota followed by the success banner,
 * and abortRegister prints a highlighted failure banner. finishRegister prints nothing, so the
 * success message comes entirely from registerLicense.
 */
package org.tmatesoft.translator.client;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.tmatesoft.translator.license.TsLicense;
import org.tmatesoft.translator.license.TsLicenseException;
import org.tmatesoft.translator.license.TsLicenseVersions;
import org.tmatesoft.translator.log.TsLogger;
import org.tmatesoft.translator.process.TsConsole;
import org.tmatesoft.translator.util.TsVersion;

public class TsRegisterListener implements ITsRegisterListener {
  
  /**
   * Full month name, two-digit day and four-digit year; a new SimpleDateFormat is made for each
   * use.
   */
  private static final String DATE_FORMAT_STRING = "MMMM dd, yyyy";
  
  private final TsConsole console;
  
  public TsRegisterListener(TsConsole console) {
    this.console = console;
  }

  @Override
  public void startRegister() {
    console.printHeaderLines();
  }
  
  @Override
  public void registerLicense(@NotNull TsLicense license, int committersLimit, int repositoriesLimit, int registeredRepositoriesCount) {
    console.println();
    console.println("Registration information:");
    console.println();

    final String userName = license.getUserName();
    if (userName != null) {
      console.println("    Registered for:       %s", userName);
    }

    final String purchaseId = license.getPurchaseID();
    if (purchaseId != null) {
      console.println("    Purchase ID:          %s", purchaseId);
    }

    if (committersLimit >= 0) {
      console.println("    Committers Limit:     %s", committersLimit);
    }


    try {
      final Date expirationDate = license.getExpirationDate();
      if (expirationDate != null) {
        console.println("    Expiration date:      %s", new SimpleDateFormat(DATE_FORMAT_STRING).format(expirationDate));
      }
    } catch (TsLicenseException e) {
      TsLogger.getLogger().info(e);
    }

    try {
      final Date upgradeUntil = license.getUpgradeUntil();
      if (upgradeUntil != null) {
        console.println("    Free upgrades until:  %s", new SimpleDateFormat(DATE_FORMAT_STRING).format(upgradeUntil));
      }
    } catch (TsLicenseException e) {
      TsLogger.getLogger().info(e);
    }

    try {
      final TsLicenseVersions supportedVersions = license.getSupportedVersions();
      if (supportedVersions.isEap()) {
        console.println("    Registration scope:   %s EAP builds.", TsVersion.getInstance().getReadableProgramName());
      }
    } catch (final TsLicenseException e) {
      TsLogger.getLogger().info(e);
    }
    
    if (repositoriesLimit >= 0) {
      // Clamped at zero. For example, a limit of 3 with 5 registered gives 0 and prints "used to
      // register 3 repositories". A limit of 3 with 1 registered prints "2 more repositories (out
      // of 3)".
      final int remainingRepositories = Math.max(repositoriesLimit - registeredRepositoriesCount, 0);
      console.println();
      if (remainingRepositories == 0) {
        // Here the singular or plural follows the total limit, while in the next message it
        // follows the remaining count.
        console.println("    This key has been used to register %s %s; it may no longer be used.", repositoriesLimit, repositoriesLimit > 1 ? "repositories" : "repository");
      } else {
        console.println("    You may use this key to register %s more %s (out of %s).", remainingRepositories, remainingRepositories > 1 ? "repositories" : "repository", repositoriesLimit );
      }
    }

    console.println();
    console.println("REGISTRATION SUCCESSFUL");
    console.println();
    console.println("Thank you for registering %s!", TsVersion.getInstance().getReadableProgramName());
    console.println("Visit http://www.%s/ in case you have any questions and for more information on %s.", 
        TsVersion.getInstance().getProgramHost(), TsVersion.getInstance().getReadableProgramName());
  }

  @Override
  public void finishRegister() {
  }

  @Override
  public void abortRegister() {
    console.println();
    console.printlnHighlighted("REGISTRATION FAILED");
    console.println();
  }
}
