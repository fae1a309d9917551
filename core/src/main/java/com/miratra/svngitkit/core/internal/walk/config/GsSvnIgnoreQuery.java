/*
 * Collects the name patterns that ignore rules apply to one svn path and renders them as
 * newline-separated text. The walk visits only configs that GsPathUtil.isAncestor relates to the
 * path. enterConfig sets the path relative to each config, and process keeps the first rule
 * reached for each name pattern. A negated rule is only recorded as seen. getResultString, which
 * toString also uses, emits the kept patterns in reverse order of collection.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** Stateful */
public class GsSvnIgnoreQuery extends GsQueryAbstract {
    private final List<String> resultLines = new ArrayList<String>();
    /**
     * Stores every name pattern already decided, including negated ones, so a later rule for the
     * same name is skipped and the first rule reached decides it.
     */
    private final Set<String> processedLines = new HashSet<String>();
    private String relativePath;

    public static GsSvnIgnoreQuery createForSvnPath(String svnPath) {
        return new GsSvnIgnoreQuery(svnPath);
    }

    private GsSvnIgnoreQuery(String svnPath) {
        super(svnPath);
        relativePath = svnPath;
    }

    @Override
    public boolean interesting(GsConfigAbstract config) {
        return GsPathUtil.isAncestor(path, config.getPath(), false);
    }

    @Override
    @Nullable
    public String getRelativeFullPath() {
        return null;
    }

    @Override
    public boolean process(GsConfigAbstract config,
                           GsLineAbstract line) throws GsFormatException {
        GsRule rule = line.getRule();
        if (rule == null) {
            return true;
        }

        // Name-only rules apply whatever the base; other rules count only when baseMatches accepts
        // the path relative to the current config.
        if (rule.isNameOnly() || rule.baseMatches(relativePath)) {
            String namePattern = rule.getNamePattern();

            // don't copy own ignore.
            if (namePattern.equals(".gitignore")) {
                return true;
            }

            // The check comes before the negation test, so a negated rule also blocks later rules
            // for its name.
            if (processedLines.contains(namePattern)) {
                return true;
            }
            processedLines.add(namePattern);

            // Example: reaching !*.log before *.log leaves *.log out of the result entirely.
            if (!rule.isNegation() && !resultLines.contains(namePattern)) {
                resultLines.add(namePattern);
            }
        }
        return true;
    }

    @Override
    public void enterConfig(GsConfigAbstract config) {
        relativePath = GsPathUtil.diffPath(config.getPath(), path);
        if (relativePath == null && path.equals(config.getPath())) {
            relativePath = "";
        }
        // A null relative path is accepted only for a config located exactly at the svn path,
        // which maps to the empty path.
        GsAssert.assertNotNull(relativePath);
    }

    @Override
    public void leaveConfig(GsConfigAbstract config) {
    }

    @Override
    public void enterConfiguration(GsConfigurationAbstract configuration) {
    }

    @Override
    public void leaveConfiguration(GsConfigurationAbstract configuration) {
    }

    @Override
    public String toString() {
        return getResultString();
    }

    @Override
    public boolean shouldInvertPriority() {
        return true;
    }

    @NotNull
    public String getResultString() {
        StringBuilder sb = new StringBuilder();
        // Iterating backwards means resultLines [a, b] gives "b\na\n"; when nothing was collected
        // the result is an empty string.
        for (int i = resultLines.size() - 1; i >= 0; i--) {
            String line = resultLines.get(i);
            sb.append(line);
            sb.append('\n');
        }
        return sb.toString();
    }
}
