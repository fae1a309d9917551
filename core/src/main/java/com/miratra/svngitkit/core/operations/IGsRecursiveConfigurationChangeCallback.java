/*
 * Called when a commit changes a recursive configuration. The callback receives the commit id, the
 * configuration type, the current and parent configurations (either may be null) and the lists
 * currentNon and parentNon. ALLOW_RECURSIVE_CHANGES returns without action, while
 * FORBID_RECURSIVE_CHANGES throws GsCancelException, which propagates to the caller.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsCancelException;
import com.miratra.svngitkit.core.internal.walk.config.GsConfigAbstract;
import com.miratra.svngitkit.core.internal.walk.config.GsConfigurationFactory;
import com.miratra.svngitkit.core.internal.walk.config.GsLineAbstract;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IGsRecursiveConfigurationChangeCallback {

    /**
     * The method returns void, so returning normally is how an implementation lets the change
     * through.
     */
    IGsRecursiveConfigurationChangeCallback ALLOW_RECURSIVE_CHANGES = new IGsRecursiveConfigurationChangeCallback() {
        @Override
        public void onRecursiveConfigurationChange(@NotNull GsObjectId commitId, @NotNull GsConfigurationFactory.GsConfigurationType configurationType, @Nullable GsConfigAbstract currentConfig, @Nullable GsConfigAbstract parentConfig, @NotNull List<GsLineAbstract> currentNon, @NotNull List<GsLineAbstract> parentNon) throws GsCancelException {

        }
    };

    IGsRecursiveConfigurationChangeCallback FORBID_RECURSIVE_CHANGES = new IGsRecursiveConfigurationChangeCallback() {
        @Override
        public void onRecursiveConfigurationChange(@NotNull GsObjectId commitId, @NotNull GsConfigurationFactory.GsConfigurationType configurationType, @Nullable GsConfigAbstract currentConfig, @Nullable GsConfigAbstract parentConfig, @NotNull List<GsLineAbstract> currentNon, @NotNull List<GsLineAbstract> parentNon) throws GsCancelException {
            // The message is fixed and does not name the commit or configuration type it was
            // given.
            throw new GsCancelException("Recursive pattern changes are not allowed");
        }
    };

    void onRecursiveConfigurationChange(
            @NotNull GsObjectId commitId,
            @NotNull GsConfigurationFactory.GsConfigurationType configurationType,
            @Nullable GsConfigAbstract currentConfig, @Nullable GsConfigAbstract parentConfig,
            @NotNull List<GsLineAbstract> currentNon, @NotNull List<GsLineAbstract> parentNon)
        throws GsCancelException;

}
