/*
 * Represents a named configuration section, with fixed sections held as constants and indexed by
 * name in a map. create resolves a name to the shared constant when one exists and otherwise makes
 * a new section with no description. Equality and hashing use the name alone, so any two instances
 * with the same name compare equal.
 */
package org.tmatesoft.translator.config;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TsConfigSection {

    /**
     * Must be declared before the constants so it already exists when their initializers call
     * createPreDefined. A repeated name would replace the earlier map entry.
     */
    private static final Map<String, TsConfigSection> PREDEFINED_SECTIONS = new HashMap<String, TsConfigSection>();

    public static final TsConfigSection CORE = createPreDefined("core", null);
    public static final TsConfigSection SVN = createPreDefined("svn", null);
    public static final TsConfigSection SVN_AUTH = createPreDefined("auth", null);
    public static final TsConfigSection TRANSLATE = createPreDefined("translate", null);
    public static final TsConfigSection GIT = createPreDefined("git", null);
    public static final TsConfigSection DAEMON = createPreDefined("daemon", null);
    public static final TsConfigSection HOOKS = createPreDefined("hooks", null);
    public static final TsConfigSection LAYOUT_UPDATE = createPreDefined("layoutUpdate", null);
    public static final TsConfigSection TEST = createPreDefined("test", null);
    public static final TsConfigSection REPOSITORY = createPreDefined("repository", null);
    public static final TsConfigSection LICENSE = createPreDefined("license", null);
    public static final TsConfigSection REGISTRY = createPreDefined("registry", null);
    /**
     * Every predefined section passes a null description, so toString prints only the quoted name,
     * such as 'core'.
     */
    public static final TsConfigSection LICENSE_CHECK_REPORT = createPreDefined("report", null);

    /**
     * Never returns null. An unknown name such as "custom" gets a new section that equals any
     * other section named "custom", but it is not added to the map.
     */
    @NotNull
    public static TsConfigSection create(@NotNull String name) {
        final TsConfigSection preDefinedSection = PREDEFINED_SECTIONS.get(name);
        if (preDefinedSection == null) {
            return new TsConfigSection(name, null);
        }
        return preDefinedSection;
    }

    @NotNull
    private static TsConfigSection createPreDefined(@NotNull String name, @Nullable String description) {
        final TsConfigSection section = new TsConfigSection(name, description);
        PREDEFINED_SECTIONS.put(section.getName(), section);
        return section;
    }

    @NotNull
    private final String name;
    @Nullable
    private final String description;

    private TsConfigSection(@NotNull String name, @Nullable String description) {
        this.name = name;
        this.description = description;
    }

    @NotNull
    public String getName() {
        return name;
    }

    @Nullable
    public String getDescription() {
        return description;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        TsConfigSection that = (TsConfigSection) o;
        // The description is ignored here and in hashCode.
        if (!name.equals(that.name)) return false;

        return true;
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        final StringBuilder buffer = new StringBuilder();
        buffer.append('\'');
        buffer.append(name);
        buffer.append('\'');
        if (description != null) {
            buffer.append(' ');
            buffer.append('(');
            buffer.append(description);
            buffer.append(')');
        }
        return buffer.toString();
    }
}
