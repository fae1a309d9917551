/*
 * Holds seven independent boolean switches that say what a translation carries over, each read and
 * written through a plain getter and setter with no checks between them. An instance gets its
 * values either from the positional constructor or from the no-argument constructor, which applies
 * the same values that DEFAULT gets.
 */
package org.tmatesoft.translator.repository;

/**
 * Switches for what a translation carries over.
 */
public class TsTranslationOptions {

    /**
     * In constructor order, DEFAULT turns on eol, ignores, merge and tags, and turns off
     * externals, empty directories and the separate branch commit.
     */
    public static final TsTranslationOptions DEFAULT = new TsTranslationOptions(true, false, true, true, true, false, false);

    /**
     * None of these fields is final, so any setter can change a value after construction; the only
     * assignments are in the constructor and the setters.
     */
    private boolean translateEol;
    private boolean translateExternals;
    private boolean translateIgnores;
    private boolean translateMerge;
    private boolean translateTags;
    private boolean createEmptyDirectories;
    private boolean createBranchInSeparateCommit;

    /**
     * Argument order matches the field order. All seven flags are positional booleans.
     */
    public TsTranslationOptions(boolean translateEol, boolean translateExternals, boolean translateIgnores,
                                boolean translateMerge, boolean translateTags, boolean createEmptyDirectories,
                                boolean createBranchInSeparateCommit) {
        this.translateEol = translateEol;
        this.translateExternals = translateExternals;
        this.translateIgnores = translateIgnores;
        this.translateMerge = translateMerge;
        this.translateTags = translateTags;
        this.createEmptyDirectories = createEmptyDirectories;
        this.createBranchInSeparateCommit = createBranchInSeparateCommit;
    }

    /**
     * Every field starts as Java's false and is then overwritten by resetToDefaultValues. Because
     * that method calls the setters, an overriding setter in a subclass would run before the
     * subclass's own fields are initialised.
     */
    public TsTranslationOptions() {
        resetToDefaultValues();
    }

    /**
     * Turns on merge, eol, ignores and tags. Turns off externals, empty directories and the
     * separate branch commit.
     */
    public void resetToDefaultValues() {
        // Each setter writes only its own field, so the order of these calls has no effect. A
        // field added to the class must also be set here, or a reset leaves it at its earlier
        // value.
        setTranslateMerge(true);
        setTranslateEol(true);
        setTranslateExternals(false);
        setTranslateIgnores(true);
        setCreateBranchInSeparateCommit(false);

        setTranslateTags(true);
        setCreateEmptyDirectories(false);
    }

    /**
     * Each getter returns the stored value directly.
     */
    public boolean isTranslateEol() {
        return translateEol;
    }

    public void setTranslateEol(boolean translateEol) {
        this.translateEol = translateEol;
    }

    public boolean isTranslateExternals() {
        return translateExternals;
    }

    public void setTranslateExternals(boolean translateExternals) {
        this.translateExternals = translateExternals;
    }

    public boolean isTranslateIgnores() {
        return translateIgnores;
    }

    public void setTranslateIgnores(boolean translateIgnores) {
        this.translateIgnores = translateIgnores;
    }

    public boolean isTranslateMerge() {
        return translateMerge;
    }

    public void setTranslateMerge(boolean translateMerge) {
        this.translateMerge = translateMerge;
    }

    public boolean isTranslateTags() {
        return translateTags;
    }

    public void setTranslateTags(boolean translateTags) {
        this.translateTags = translateTags;
    }

    public boolean isCreateEmptyDirectories() {
        return createEmptyDirectories;
    }

    public void setCreateEmptyDirectories(boolean createEmptyDirectories) {
        this.createEmptyDirectories = createEmptyDirectories;
    }

    public boolean isCreateBranchInSeparateCommit() {
        return createBranchInSeparateCommit;
    }

    /**
     * Stores the flag with no validation.
     */
    public void setCreateBranchInSeparateCommit(boolean createBranchInSeparateCommit) {
        this.createBranchInSeparateCommit = createBranchInSeparateCommit;
    }
}
