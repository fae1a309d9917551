/*
 * Two conversion directions, each with a text label that fromLabel maps back to its constant.
 */
package org.tmatesoft.translator.convert;

public enum ConversionDirection {
    SVN_TO_GIT("svn-to-git"),
    GIT_TO_SVN("git-to-svn");
    private final String label;
    /**
     * Uses an exact, case-sensitive match over values(); an unknown or null label yields null.
     */
    public static ConversionDirection fromLabel(String label) {
        for(ConversionDirection dir: values()) {
            if (dir.getLabel().equals(label))
                return dir;
        }
        return null;
    }

    ConversionDirection(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }
}
