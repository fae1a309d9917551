/*
 * Visits attribute lines through the GsQueryAbstract callbacks and writes the attribute at the end
 * of the configuration unless the visit already settled it. enterConfiguration picks the
 * highest-priority config for the path, and enterConfig rebases relativePath onto each config.
 * process remembers the first exact line of that config while looking for a matching line that
 * sets the key. leaveConfiguration then appends the attribute to the remembered line or to a new
 * exact line, creating a root config when the path has none.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.exceptions.GsFormatException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Makes one attribute take the given value for one path. Lines are visited from the highest
 * priority down; the first matching line that sets the key decides what happens:
 * <ul>
 * <li>it already has the value: nothing changes;</li>
 * <li>its pattern names exactly this path: the value is replaced in that line;</li>
 * <li>otherwise the attribute is written to a line for exactly this path in the highest-priority
 * config of the path (such a line is created when missing).</li>
 * </ul>
 */
public class GsAttributeUpdateQuery extends GsQueryAbstract {
    private final GsAttribute attribute;
    private final boolean dirOnlyRules;

    /**
     * Set once a matching line with the same key is found; with addToExactLine false it means the
     * value is already in place.
     */
    private boolean decided;
    /**
     * Set when the first matching line with the key is not exact, so the value must go to an exact
     * line instead.
     */
    private boolean addToExactLine;
    /**
     * Highest-priority config for the path, or null when there is none; exactLine is taken only
     * from this config.
     */
    private GsConfigAbstract exactLineConfig;
    /**
     * First exact line seen in exactLineConfig, whether or not its rule matches the path.
     */
    private GsAttributesLine exactLine;
    /**
     * Starts as the full path and is replaced by enterConfig for each config visited.
     */
    private String relativePath;

    public static GsAttributeUpdateQuery createForSvnPath(String svnPath, GsAttribute attribute, boolean dirOnlyRules) {
        return new GsAttributeUpdateQuery(svnPath, attribute, dirOnlyRules);
    }

    private GsAttributeUpdateQuery(String svnPath, GsAttribute attribute, boolean dirOnlyRules) {
        super(svnPath);
        this.attribute = attribute;
        this.dirOnlyRules = dirOnlyRules;
        relativePath = svnPath;
    }

    @Override
    public boolean interesting(GsConfigAbstract config) {
        return GsPathUtil.isAncestor(path, config.getPath(), false);
    }

    @Override
    public boolean process(GsConfigAbstract config, GsLineAbstract line) throws GsException {
        final GsRule rule = line.getRule();
        if (rule == null || rule.isNegation() || !(line instanceof GsAttributesLine)) {
            return true;
        }
        if (rule.isDirOnly() && !dirOnlyRules) {
            return true;
        }
        final GsAttributesLine attributesLine = (GsAttributesLine) line;
        // Dir-only rules never count as exact, so such a line is never edited in place or reused
        // as the exact line.
        final boolean exact = !rule.isDirOnly() && isExactLine(rule);
        // The exact line is recorded before the match check, so it is found even when its rule
        // does not match.
        if (exact && exactLine == null && config == exactLineConfig) {
            exactLine = attributesLine;
        }
        if (!rule.matches(relativePath)) {
            return true;
        }
        final List<GsAttribute> attributes = attributesLine.getAttributes();
        // Attributes are scanned last to first, so the last entry for the key on a line is the one
        // compared.
        for (int i = attributes.size() - 1; i >= 0; i--) {
            final GsAttribute existing = attributes.get(i);
            if (!existing.getKey().equals(attribute.getKey())) {
                continue;
            }
            decided = true;
            if (existing.equals(attribute)) {
                // Same value: leaveConfiguration then returns early, since decided is set and
                // addToExactLine is not.
                return false;
            }
            if (exact) {
                // The entry is replaced at its own position, and update() follows the change to
                // the list.
                attributes.set(i, attribute);
                attributesLine.update();
                return false;
            }
            // The key comes from a broader pattern, so leaveConfiguration writes the attribute to
            // an exact line instead.
            addToExactLine = true;
            return false;
        }
        return true;
    }

    @Override
    public void enterConfig(GsConfigAbstract config) {
        relativePath = GsPathUtil.diffPath(config.getPath(), path);
        GsAssert.assertNotNull(relativePath);
    }

    @Override
    public void leaveConfig(GsConfigAbstract config) {
    }

    @Override
    public void enterConfiguration(GsConfigurationAbstract configuration) {
        // Picked before any config is entered, so process can recognise lines of this config.
        exactLineConfig = configuration.getConfigHighestPriority(path);
    }

    @Override
    public void leaveConfiguration(GsConfigurationAbstract configuration) throws GsException {
        // Nothing is written when a matching line already had the value or was edited in place; a
        // key that no line set also falls through to writing.
        if (decided && !addToExactLine) {
            return;
        }
        GsConfigAbstract config = exactLineConfig;
        if (config == null) {
            // implicit config creation:
            config = new GsGitAttributes("");
            configuration.addConfigHighestPriority(config);
        }
        // A recorded exact line is reused, and the attribute is appended after its existing
        // entries.
        if (exactLine != null) {
            exactLine.getAttributes().add(attribute);
            exactLine.update();
            return;
        }
        // Recomputed against the chosen config, which may not be the last config entered.
        relativePath = GsPathUtil.diffPath(config.getPath(), path);
        final GsAttributesLine line = new GsAttributesLine(new GsRule(encodeSpecialCharacters(relativePath), false, false, false));
        line.getAttributes().add(attribute);
        line.update();
        insertLine(config, line, true);
    }

    @Override
    @Nullable
    public String getRelativeFullPath() {
        // Null because process must see every line, including non-matching exact ones, not only
        // lines with one pattern.
        return null;
    }

    @Override
    public boolean shouldInvertPriority() {
        return true;
    }

    private boolean isExactLine(GsRule rule) {
        // Name-only and non-simple rules are never exact; only a pattern that decodes to exactly
        // relativePath is.
        if (rule.isNameOnly() || !rule.isSimple()) {
            return false;
        }
        try {
            return decodeCharacters(rule.getPattern()).equals(relativePath);
        } catch (GsFormatException e) {
            return false;
        }
    }
}
