/*
 * Removes, from every config the walk visits, each ignore line with a simple base that
 * GsPathUtil.isAncestor relates to a given svn path. enterConfig computes the svn path relative to
 * the current config. process collects matching lines into a per-config list. leaveConfig then
 * removes those lines from the config, and from the index when the config is GsGitAttributes, and
 * clears the list for the next config.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GsSvnIgnoreDeleteQuery extends GsQueryAbstract {
    /**
     * Holds the lines matched in the current config only, because leaveConfig empties it before
     * the next config is entered.
     */
    private final List<GsLineAbstract> toDelete = new ArrayList<GsLineAbstract>();
    private String relativePath;

    public static GsSvnIgnoreDeleteQuery createForSvnPath(String svnPath) {
        return new GsSvnIgnoreDeleteQuery(svnPath);
    }

    private GsSvnIgnoreDeleteQuery(String svnPath) {
        super(svnPath);
        relativePath = svnPath;
    }

    @Override
    public boolean interesting(GsConfigAbstract config) {
        // No config is filtered out here, unlike the other svn ignore queries, which check
        // ancestry.
        return true;
    }

    @Override
    public boolean process(GsConfigAbstract config,
                           GsLineAbstract line) throws GsFormatException {
        GsRule rule = line.getRule();
        if (rule == null) {
            return true;
        }

        try {
            // Rules whose base is not simple are never collected and stay in place.
            if (rule.isBaseSimple()) {
                if (GsPathUtil.isAncestor(decodeCharacters(rule.getBasePattern()), relativePath, false)) {
                    toDelete.add(line);
                }
            }
            // True is returned on every path, so no line ends the walk; a base that fails to
            // decode just leaves its line untouched.
            return true;
        } catch (GsFormatException e) {
            // decoding of special characters failed:
            return true;
        }
    }

    @Override
    public void enterConfiguration(GsConfigurationAbstract configuration) {
    }

    @Override
    public void leaveConfiguration(GsConfigurationAbstract configuration) throws GsException {
    }

    @Override
    public void enterConfig(GsConfigAbstract config) {
        // diffPath may yield null only when the config sits at the svn path itself, which becomes
        // the empty relative path; any other null trips the assertion.
        relativePath = GsPathUtil.diffPath(config.getPath(), path);
        if (relativePath == null && path.equals(config.getPath())) {
            relativePath = "";
        }
        GsAssert.assertNotNull(relativePath);
    }

    @Override
    public void leaveConfig(GsConfigAbstract config) {
        // Removal waits until here so the config's line list does not change while process runs
        // over it.
        config.getLines().removeAll(toDelete);
        if (config instanceof GsGitAttributes) {
            GsGitAttributes gitAttributes = (GsGitAttributes) config;
            gitAttributes.removeLinesFromIndex(toDelete);
        }
        toDelete.clear();
    }

    @Override
    @Nullable
    public String getRelativeFullPath() {
        return null;
    }
}
