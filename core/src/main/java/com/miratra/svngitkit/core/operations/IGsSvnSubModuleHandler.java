/*
 * Receives an SVN submodule status, the submodule data and the repository root; only the root may
 * be null. DUMMY does nothing and never throws.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsSvnSubModuleData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IGsSvnSubModuleHandler {

    IGsSvnSubModuleHandler DUMMY = new IGsSvnSubModuleHandler() {
        @Override
        public void handle(@NotNull GsSvnSubModuleStatus errorCode, @NotNull GsSvnSubModuleData subModuleData, @Nullable GsSvnUrl reposRoot)
                throws GsException {
            // Do nothing
        }
    };

    void handle(@NotNull GsSvnSubModuleStatus errorCode, @NotNull GsSvnSubModuleData subModuleData, @Nullable GsSvnUrl reposRoot)
        throws GsException;

}
