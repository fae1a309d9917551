/*
 * Chooses the SVN URL layout for a named project, given a default candidate. DEFAULT returns the
 * candidate unchanged, and other implementations may throw GsFormatException.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsFormatException;

public interface IGsSvnSubModuleLayoutProvider {

    IGsSvnSubModuleLayoutProvider DEFAULT = new IGsSvnSubModuleLayoutProvider() {
        @Override
        public GsSvnUrlLayout getLayout(String projectName, GsSvnUrlLayout defaultCandidate) {
            return defaultCandidate;
        }
    };

    GsSvnUrlLayout getLayout(String projectName, GsSvnUrlLayout defaultCandidate) throws GsFormatException;

}
