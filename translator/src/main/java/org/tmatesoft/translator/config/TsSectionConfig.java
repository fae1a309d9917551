/*
 * Base for config views bound to one section of a TsConfigFile, optionally narrowed to a
 * subsection id, with an optional defaults section read under the same id. Subclasses turn base
 * option keys into keys qualified by section and subsection.
 */
package org.tmatesoft.translator.config;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class TsSectionConfig {

    protected static final TsConfigSection DUMMY_SECTION = TsConfigSection.create("dummy");

    private TsConfigFile configFile;
    private TsConfigSection section;
    private TsConfigSection defaultsSection;
    private String sectionId;

    public TsSectionConfig(@NotNull TsConfigFile configFile, @Nullable TsConfigSection defaultsSection, @NotNull TsConfigSection section, @Nullable String sectionId) {
        this.configFile = configFile;
        this.section = section;
        this.defaultsSection = defaultsSection;
        this.sectionId = sectionId;
    }

    protected TsConfigFile getConfig() {
        return configFile;
    }

    protected String getSectionId() {
        return sectionId;
    }

    public TsConfigOption getOption(TsConfigOption baseOption) {
        // Qualifies the base option with this section's name and the subsection id, which may be
        // null.
        return baseOption.withSection(section.getName()).withSubsection(sectionId);
    }

    /**
     * Returns null when no defaults section was given, so callers must handle the absence of a
     * fallback key.
     */
    protected TsConfigOption getDefaultOption(TsConfigOption baseOption) {
        if (defaultsSection != null) {
            return baseOption.withSection(defaultsSection.getName()).withSubsection(sectionId);
        }

        return null;
    }

    @NotNull
    public String getSectionString() {
        // E.g. section "svn" with id "origin" gives [svn "origin"]; with a null id it gives [svn].
        return sectionId != null ? "[" + section.getName() + " \"" + sectionId + "\"]" : "[" + section.getName() + "]";
    }

}
