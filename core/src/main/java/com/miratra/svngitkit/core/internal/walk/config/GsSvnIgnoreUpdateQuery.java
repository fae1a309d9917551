/*
 * Adds or removes one ignore pattern for an svn path by editing the ignore configs. process looks
 * for matching rules, meaning the same name pattern with either no base or a simple base equal to
 * the path relative to the current config. For each match it decides whether an existing line
 * contradicts the wanted state and whether a new line is needed. Fields carry that decision across
 * configs until leaveConfiguration applies it once. That step deletes the contradicting line and,
 * when still needed, inserts a rule into the highest-priority config for the path, creating an
 * empty-path GsGitIgnore if none exists.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class GsSvnIgnoreUpdateQuery extends GsQueryAbstract {
    private final String pattern;
    /**
     * True asks to stop ignoring the pattern, and it becomes the negation flag of any rule added
     * in leaveConfiguration.
     */
    private final boolean delete;

    /**
     * Starts as !delete, because adding needs a new line unless a matching rule is found, while
     * deleting needs none unless one is found.
     */
    private boolean addHighestPriorityLine;
    /**
     * Points to a matching base-specific line that contradicts the wanted state; activeConfig
     * keeps its owner because the walk may stop in a later config.
     */
    private GsGitIgnoreLine activeLine;
    private boolean deleteActiveLine;
    private GsConfigAbstract activeConfig;
    private String relativePath;

    public static GsSvnIgnoreUpdateQuery createForSvnPath(String svnPath, String pattern, boolean delete) {
        return new GsSvnIgnoreUpdateQuery(svnPath, pattern, delete);
    }

    private GsSvnIgnoreUpdateQuery(String svnPath, String pattern, boolean delete) {
        super(svnPath);
        this.pattern = pattern;
        this.delete = delete;

        addHighestPriorityLine = !delete;
        activeLine = null;
    }

    @Override
    public boolean interesting(GsConfigAbstract config) {
        return GsPathUtil.isAncestor(path, config.getPath(), false);
    }

    @Override
    public boolean process(GsConfigAbstract config,
                           GsLineAbstract line) throws GsFormatException {
        GsRule rule = line.getRule();
        if (rule == null) {
            return true;
        }

        boolean baseDoesntCorrespond;
        try {
            // A rule corresponds when it is name-only or when its simple base decodes to exactly
            // relativePath; a base that cannot be decoded makes process skip the line.
            baseDoesntCorrespond = !rule.isNameOnly() && (!rule.isBaseSimple() || !decodeCharacters(rule.getBasePattern()).equals(relativePath));
        } catch (GsException e) {
            return true;
        }

        if (rule.getNamePattern().equals(pattern) && !baseDoesntCorrespond) {
            // This is a second match after a contradicting line, and a new line is needed only if
            // this rule contradicts too. Example: when adding, with delete false, a marked !dir/x
            // followed by a plain dir/x gives false != false, so nothing is added.
            if (activeLine != null) {
                // stop when pattern matches further.
                addHighestPriorityLine = rule.isNegation() != delete;
                return false;
            }
            // A matching name-only rule is never removed and ends the walk; a new line is added
            // exactly when its negation differs from delete.
            if (rule.isNameOnly() || !rule.getNamePattern().equals(pattern)) {
                addHighestPriorityLine =
                        !rule.getNamePattern().equals(pattern) ||
                        delete != rule.isNegation();
                return false;
            } else {
                // The line contradicts the wanted state, so it is marked for removal and the walk
                // continues, letting later matches decide whether a replacement is needed.
                if (rule.isNegation() != delete) {
                    activeLine = (GsGitIgnoreLine) line;
                    activeConfig = config;
                    addHighestPriorityLine = !delete;
                    deleteActiveLine = true;
                    return true;
                } else {
                    // already done
                    addHighestPriorityLine = false;
                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void enterConfig(GsConfigAbstract config) {
        relativePath = getRelativePath(config);
        GsAssert.assertNotNull(relativePath);
    }

    @Override
    public void leaveConfig(GsConfigAbstract config) {
    }

    @Override
    public void enterConfiguration(GsConfigurationAbstract configuration) {
    }

    @Override
    public void leaveConfiguration(GsConfigurationAbstract configuration) throws GsException {
        // The marked line is removed only after the whole walk, so no line list changes while
        // process runs.
        if (deleteActiveLine) {
            activeConfig.getLines().remove(activeLine);
            if (activeConfig instanceof GsGitAttributes) {
                GsGitAttributes gitAttributes = (GsGitAttributes) activeConfig;
                gitAttributes.removeLinesFromIndex(Collections.singletonList(activeLine));
            }
        }
        if (!addHighestPriorityLine) {
            return;
        }

        GsConfigAbstract config = configuration.getConfigHighestPriority(path);
        if (config == null) {
            // implicit config creation:
            config = new GsGitIgnore("");
            configuration.addConfigHighestPriority(config);
        }
        // This is recomputed because the target config need not be the last one the walk entered.
        relativePath = getRelativePath(config);

        GsRule rule = new GsRule(encodeSpecialCharacters(relativePath) + '/' + pattern, delete, false, false);
        GsGitIgnoreLine line = new GsGitIgnoreLine(rule);
        insertLine(config, line, false);
    }

    @Override
    @Nullable
    public String getRelativeFullPath() {
        return null;
    }

    @Override
    public boolean shouldInvertPriority() {
        return true;
    }

    private String getRelativePath(GsConfigAbstract config) {
        String relativePath = GsPathUtil.diffPath(config.getPath(), path);
        // Returns null only when the config is neither at the svn path nor related to it by
        // diffPath; enterConfig asserts against that case.
        if (relativePath == null && path.equals(config.getPath())) {
            relativePath = "";
        }
        return relativePath;
    }
}
