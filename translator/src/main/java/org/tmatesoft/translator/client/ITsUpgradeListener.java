/*
 * Reports installed or upgraded binary versions; it defines no DUMMY, so implementors supply both
 * bodies.
 */
package org.tmatesoft.translator.client;

import org.tmatesoft.translator.util.TsVersion;

public interface ITsUpgradeListener {

    void binariesInstalled(TsVersion currentVersion);

    void binariesUpgraded(TsVersion oldVersion, TsVersion currentVersion);

}
