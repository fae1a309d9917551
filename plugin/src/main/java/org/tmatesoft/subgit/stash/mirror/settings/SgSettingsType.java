/*
 * Identity-based tags for settings layers: matches is true only for the same instance, and negate
 * wraps a tag so that it matches every other tag.
 */
package org.tmatesoft.subgit.stash.mirror.settings;

public class SgSettingsType {
    public static final SgSettingsType DEFAULTS = new SgSettingsType() { };
    public static final SgSettingsType EDITOR = new SgSettingsType() { };

    protected SgSettingsType() { }

    public boolean matches(SgSettingsType type) {
        return this == type;
    }

    public SgSettingsType negate() {
        // EDITOR.negate() matches DEFAULTS and every layer type except EDITOR itself.
        return new SgSettingsType() {
            @Override
            public boolean matches(SgSettingsType type) {
                return !SgSettingsType.this.matches(type);
            }
        };
    }
}
