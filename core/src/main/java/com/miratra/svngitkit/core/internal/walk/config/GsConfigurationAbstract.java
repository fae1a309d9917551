/*
 * Runs queries over a list of configs supplied by subclasses; the code treats the end of the list
 * as the highest priority. executeQuery calls enterConfiguration, then, for each interesting
 * config, enterConfig, process for each line, and leaveConfig, and finally leaveConfiguration.
 * invertPriority reverses the direction of both the config loop and the line loop. A false from
 * process stops both the line loop and the config loop.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Generic for a configuration holder. Contains groups of .gitignore/.gitattributes files attached to
 * the particular path in current evaluated revision
 */
public abstract class GsConfigurationAbstract {

    /**
     * @return all known (listed) configs (.gitignore/.gitattributes)
     */
    public abstract List<? extends GsConfigAbstract> getConfigs();

    public abstract void addConfigHighestPriority(GsConfigAbstract config);

    public abstract void addConfigLowestPriority(GsConfigAbstract config);

    /**
     * Execute query for selected rules
     * Processing stops as soon as the query asks to stop for a config
     *
     * @param query to run
     */
    public void executeQuery(final GsQueryAbstract query) throws GsException {
        // Lets the query choose the default direction.
        executeQuery(query, query.shouldInvertPriority());
    }

    public void executeQuery(final GsQueryAbstract query, final boolean invertPriority) throws GsException {
        GsAssert.getLogger().trace("Attributes query started");

        query.enterConfiguration(this);

        final List<? extends GsConfigAbstract> configs = getConfigs();
        // In normal order configs are visited first to last; inverted, last to first. Configs the
        // query finds uninteresting are skipped without enterConfig or leaveConfig.
        if (!invertPriority) {
            for (final GsConfigAbstract config : configs) {
                if (!query.interesting(config)) {
                    continue;
                }
                if (executeQueryForConfig(query, config, invertPriority)) {
                    break;
                }
            }
        } else {
            for (int i = configs.size() - 1; i >= 0; --i) {
                final GsConfigAbstract config = configs.get(i);
                if (!query.interesting(config)) {
                    continue;
                }
                if (executeQueryForConfig(query, config, invertPriority)) {
                    break;
                }
            }
        }

        // Reached even after a config asked to stop, but not if process throws.
        query.leaveConfiguration(this);

        GsAssert.getLogger().trace("Attributes query ended");
    }

    @Nullable
    public GsConfigAbstract getConfigHighestPriority(final String path) {
        final List<? extends GsConfigAbstract> configs = getConfigs();

        final int configsCount = configs.size();

        if (configsCount == 0) {
            return null;
        }

        // Scans from the end, so the highest-priority config related to the path by isAncestor is
        // returned first.
        for (int i = configsCount - 1; i >= 0; --i) {
            final GsConfigAbstract config = configs.get(i);
            if (GsPathUtil.isAncestor(path, config.getPath(), false)) {
                return config;
            }
        }

        return null;
    }

    /**
     * Removes only the last config, and only when its path equals the given path exactly; a
     * matching config elsewhere in the list is left in place. This needs getConfigs to return a
     * list that can be changed.
     */
    public void deleteConfig(final String path) {
        final List<? extends GsConfigAbstract> configs = getConfigs();
        final int size = configs.size();
        if (size < 1) {
            return;
        }
        if (configs.get(size - 1).getPath().equals(path)) {
            configs.remove(size - 1);
        }
    }

    protected boolean executeQueryForConfig(final GsQueryAbstract query, final GsConfigAbstract config, final boolean invertPriority) throws GsException {
        boolean shouldStop = false;

        query.enterConfig(config);

        final String relativeFullPath = query.getRelativeFullPath();
        // With an exact path and an attributes config, only the lines from getLinesByExactPath are
        // visited, in the order it returns for invertPriority; in every other case all of the
        // config's lines are visited.
        if (relativeFullPath != null && config instanceof GsGitAttributes) {
            for (final GsLineAbstract line : ((GsGitAttributes)config).getLinesByExactPath(relativeFullPath, invertPriority)) {
                final boolean shouldContinue = query.process(config, line);
                if (!shouldContinue) {
                    shouldStop = true;
                    break;
                }
            }
        } else {
            final List<GsLineAbstract> lines = config.getLines();
            if (!invertPriority) {
                for (final GsLineAbstract line : lines) {
                    final boolean shouldContinue = query.process(config, line);
                    if (!shouldContinue) {
                        shouldStop = true;
                        break;
                    }
                }
            } else {
                for (int i = lines.size() - 1; i >= 0; --i) {
                    final GsLineAbstract line = lines.get(i);
                    final boolean shouldContinue = query.process(config, line);
                    if (!shouldContinue) {
                        shouldStop = true;
                        break;
                    }
                }
            }
        }

        // leaveConfig runs whether or not a line asked to stop.
        query.leaveConfig(config);

        // true tells executeQuery to break out of its config loop.
        return shouldStop;
    }
}
