/*
 * Holds one validation flag telling whether the repository layout should be checked for
 * intersecting entries; DEFAULT turns that check on.
 */
package org.tmatesoft.translator.repository;

public class TsLocationValidationOptions {

    public static final TsLocationValidationOptions DEFAULT =
            new TsLocationValidationOptions(true);

    private final boolean checkLayoutForIntersections;

    public TsLocationValidationOptions(boolean checkLayoutForIntersections) {
        this.checkLayoutForIntersections = checkLayoutForIntersections;
    }

    public boolean shouldCheckLayoutForIntersections() {
        return checkLayoutForIntersections;
    }
}
