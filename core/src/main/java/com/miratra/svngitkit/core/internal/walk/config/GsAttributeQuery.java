package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsException;
import com.miratra.svngitkit.core.internal.GsAssert;
import com.miratra.svngitkit.core.internal.GsPathUtil;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Hands the attributes that apply to one path to a processor, highest priority first: configs
 * from the deepest to the root, lines from last to first, and within a line from last to first.
 */
public class GsAttributeQuery extends GsQueryAbstract {
    private final GsAttributesProcessor processor;
    private String relativePath;

    public static GsAttributeQuery createForSvnPath(String svnPath, GsAttributesProcessor processor) {
        return new GsAttributeQuery(svnPath, processor);
    }

    private GsAttributeQuery(String svnPath, GsAttributesProcessor processor) {
        super(svnPath);
        this.processor = processor;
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
        if (rule.isDirOnly() && !processor.shouldProcessDirOnlyRules()) {
            return true;
        }
        if (!rule.matches(relativePath)) {
            return true;
        }
        final List<GsAttribute> attributes = ((GsAttributesLine) line).getAttributes();
        for (int i = attributes.size() - 1; i >= 0; i--) {
            processor.process(attributes.get(i));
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
    }

    @Override
    public void leaveConfiguration(GsConfigurationAbstract configuration) {
    }

    /**
     * Lets attribute files look up lines with exactly this pattern instead of scanning them all.
     */
    @Override
    @Nullable
    public String getRelativeFullPath() {
        return relativePath;
    }

    @Override
    public boolean shouldInvertPriority() {
        return true;
    }
}
