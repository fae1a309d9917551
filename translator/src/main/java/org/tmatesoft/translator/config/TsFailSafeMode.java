/*
 * Fail-safe modes, each paired with the lowercase string that names it as a config option value.
 */
package org.tmatesoft.translator.config;

public enum TsFailSafeMode {

    SVN_SAFE("svn"),
    GIT_SAFE("git"),
    AUTO("auto"),
    ;

    private final String optionValue;

    TsFailSafeMode(String optionValue) {
        this.optionValue = optionValue;
    }

    public String getOptionValue() {
        return optionValue;
    }
}
