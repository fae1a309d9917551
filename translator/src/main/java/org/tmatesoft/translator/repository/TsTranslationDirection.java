/*
 * Names the two translation directions and maps each to and from its fixed string form, such as
 * "svn-to-git".
 */
package org.tmatesoft.translator.repository;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum TsTranslationDirection {

    /**
     * Svn to git translation.
     */
    SVN_TO_GIT("svn-to-git"),

    /**
     * Git to Svn translation.
     */
    GIT_TO_SVN("git-to-svn");

    private final String stringRepresentation;

    /**
     * Scans the constants in declaration order; a null or unknown string matches none, because
     * equals on a non-null representation is false for null, and null is returned.
     */
    @Nullable
    public static TsTranslationDirection fromStringRepresentation(@Nullable String directionString) {
        TsTranslationDirection[] directions = TsTranslationDirection.values();
        for (TsTranslationDirection value : directions) {
            if (value.getStringRepresentation().equals(directionString)) {
                return value;
            }
        }
        return null;
    }

    TsTranslationDirection(@NotNull String stringRepresentation) {
        this.stringRepresentation = stringRepresentation;
    }

    @NotNull
    public String getStringRepresentation() {
        return stringRepresentation;
    }

}
