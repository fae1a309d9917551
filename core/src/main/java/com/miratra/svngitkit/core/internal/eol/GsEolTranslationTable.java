/*
 * Holds two fixed lookup tables between Git's text/eol attribute pair and Subversion's
 * eol-style/mime-type pair, built once into a static singleton. A private builder keys Git-to-Svn
 * rules by their Git pair and keys Svn-to-Git rules by their Subversion pair resolved without
 * binarity. The constructor then wraps both maps and runs completeness and sanity checks. Callers
 * fetch a GsEolRule by either pair. areCanonical tests whether a Subversion pair comes back
 * unchanged from a round trip through the Git attributes for a given binary flag.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.GsAssert;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The GsEolTranslationTable class is intended to ease translation from/to Svn-style to/from Git-style text end of line attribute settings
 */
public class GsEolTranslationTable {

    /**
     * Svn-to-Git rows: a BINARY mime type, a CR style or an UNSET style gives text UNSET with eol
     * UNDEF; otherwise LF and CRLF give text SET with the matching eol, and NATIVE gives AUTO.
     * Git-to-Svn rows: with text UNSET, UNDEF or SET, eol LF or CRLF gives that style; text SET or
     * eol SET gives NATIVE; anything else gives UNSET with UNSET_OR_BINARY. AUTO gives combined
     * values such as NATIVE_OR_UNSET, which are resolved later against the binary flag.
     */
    private static final GsEolTranslationTable INSTANCE = new GsEolTranslationTableBuilder()
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.UNSET,
                    GsSvnMimeTypeValue.TEXT,
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.UNDEF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.UNSET,
                    GsSvnMimeTypeValue.UNSET,
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.UNDEF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.UNSET,
                    GsSvnMimeTypeValue.BINARY,
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.UNDEF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.LF,
                    GsSvnMimeTypeValue.TEXT,
                    GsTextAttributeValue.SET,
                    GsEolAttributeValue.LF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.LF,
                    GsSvnMimeTypeValue.UNSET,
                    GsTextAttributeValue.SET,
                    GsEolAttributeValue.LF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.LF,
                    GsSvnMimeTypeValue.BINARY,
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.UNDEF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.CR,
                    GsSvnMimeTypeValue.TEXT,
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.UNDEF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.CR,
                    GsSvnMimeTypeValue.UNSET,
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.UNDEF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.CR,
                    GsSvnMimeTypeValue.BINARY,
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.UNDEF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.CRLF,
                    GsSvnMimeTypeValue.TEXT,
                    GsTextAttributeValue.SET,
                    GsEolAttributeValue.CRLF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.CRLF,
                    GsSvnMimeTypeValue.UNSET,
                    GsTextAttributeValue.SET,
                    GsEolAttributeValue.CRLF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.CRLF,
                    GsSvnMimeTypeValue.BINARY,
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.UNDEF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.NATIVE,
                    GsSvnMimeTypeValue.TEXT,
                    GsTextAttributeValue.AUTO,
                    GsEolAttributeValue.UNDEF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.NATIVE,
                    GsSvnMimeTypeValue.UNSET,
                    GsTextAttributeValue.AUTO,
                    GsEolAttributeValue.UNDEF))
            .addSvnToGitRule(GsEolRule.svnToGit(
                    GsSvnEolStyleValue.NATIVE,
                    GsSvnMimeTypeValue.BINARY,
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.UNDEF))

            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.UNDEF,

                    GsSvnEolStyleValue.UNSET,
                    GsSvnMimeTypeValue.UNSET_OR_BINARY))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.UNSET,

                    GsSvnEolStyleValue.UNSET,
                    GsSvnMimeTypeValue.UNSET_OR_BINARY))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.SET,

                    GsSvnEolStyleValue.NATIVE,
                    GsSvnMimeTypeValue.UNSET))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.LF,

                    GsSvnEolStyleValue.LF,
                    GsSvnMimeTypeValue.UNSET))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.UNSET,
                    GsEolAttributeValue.CRLF,

                    GsSvnEolStyleValue.CRLF,
                    GsSvnMimeTypeValue.UNSET))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.UNDEF,
                    GsEolAttributeValue.UNDEF,

                    GsSvnEolStyleValue.UNSET,
                    GsSvnMimeTypeValue.UNSET_OR_BINARY))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.UNDEF,
                    GsEolAttributeValue.UNSET,

                    GsSvnEolStyleValue.UNSET,
                    GsSvnMimeTypeValue.UNSET_OR_BINARY))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.UNDEF,
                    GsEolAttributeValue.SET,

                    GsSvnEolStyleValue.NATIVE,
                    GsSvnMimeTypeValue.UNSET))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.UNDEF,
                    GsEolAttributeValue.LF,

                    GsSvnEolStyleValue.LF,
                    GsSvnMimeTypeValue.UNSET))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.UNDEF,
                    GsEolAttributeValue.CRLF,

                    GsSvnEolStyleValue.CRLF,
                    GsSvnMimeTypeValue.UNSET))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.SET,
                    GsEolAttributeValue.UNDEF,

                    GsSvnEolStyleValue.NATIVE,
                    GsSvnMimeTypeValue.UNSET))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.SET,
                    GsEolAttributeValue.UNSET,

                    GsSvnEolStyleValue.NATIVE,
                    GsSvnMimeTypeValue.UNSET))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.SET,
                    GsEolAttributeValue.SET,

                    GsSvnEolStyleValue.NATIVE,
                    GsSvnMimeTypeValue.UNSET))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.SET,
                    GsEolAttributeValue.LF,

                    GsSvnEolStyleValue.LF,
                    GsSvnMimeTypeValue.UNSET))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.SET,
                    GsEolAttributeValue.CRLF,

                    GsSvnEolStyleValue.CRLF,
                    GsSvnMimeTypeValue.UNSET))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.AUTO,
                    GsEolAttributeValue.UNDEF,

                    GsSvnEolStyleValue.NATIVE_OR_UNSET,
                    GsSvnMimeTypeValue.UNSET_OR_BINARY))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.AUTO,
                    GsEolAttributeValue.UNSET,

                    GsSvnEolStyleValue.NATIVE_OR_UNSET,
                    GsSvnMimeTypeValue.UNSET_OR_BINARY))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.AUTO,
                    GsEolAttributeValue.SET,

                    GsSvnEolStyleValue.NATIVE_OR_UNSET,
                    GsSvnMimeTypeValue.UNSET_OR_BINARY))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.AUTO,
                    GsEolAttributeValue.LF,

                    GsSvnEolStyleValue.LF_OR_UNSET,
                    GsSvnMimeTypeValue.UNSET_OR_BINARY))
            .addGitToSvnRule(GsEolRule.gitToSvn(
                    GsTextAttributeValue.AUTO,
                    GsEolAttributeValue.CRLF,

                    GsSvnEolStyleValue.CRLF_OR_UNSET,
                    GsSvnMimeTypeValue.UNSET_OR_BINARY))
            .build();

    /**
     * Keyed by each rule's own Git pair; completenessSelfCheckGitToSvn asserts a rule exists for
     * every text/eol combination.
     */
    private final Map<GsGitEolPair,GsEolRule> gitToSvnRules;
    /**
     * Keyed by the Subversion pair as resolved by resolveIgnoreBinarity, while the stored value is
     * the unresolved rule.
     */
    private final Map<GsSvnEolPair,GsEolRule> svnToGitRules;


    public static GsEolTranslationTable getInstance() {
        return INSTANCE;
    }


    /**
     * Called by the builder's build(). The maps are wrapped as unmodifiable views, not copied.
     * Because selfCheck runs here, every check happens once, while INSTANCE is created and before
     * any lookup.
     */
    GsEolTranslationTable(Map<GsGitEolPair,GsEolRule> gitToSvnRules,
                          Map<GsSvnEolPair,GsEolRule> svnToGitRules) {
        this.gitToSvnRules = Collections.unmodifiableMap(gitToSvnRules);
        this.svnToGitRules = Collections.unmodifiableMap(svnToGitRules);

        selfCheck();
    }

    @NotNull
    public GsEolRule getRule(GsTextAttributeValue textAttributeValue, GsEolAttributeValue eolAttributeValue) {
        GsGitEolPair gitEolPair = createPair(textAttributeValue, eolAttributeValue);
        return getRule(gitEolPair);
    }

    @NotNull
    public GsEolRule getRule(@NotNull GsSvnEolStyleValue svnEolStyleValue, @NotNull GsSvnMimeTypeValue svnMimeTypeValue) {
        GsSvnEolPair svnEolPair = createPair(svnEolStyleValue, svnMimeTypeValue);
        return getRule(svnEolPair);
    }

    /**
     * Round trip from the Subversion side. For example, (LF, TEXT) maps to Git (SET, LF), whose
     * Git-to-Svn rule holds (LF, UNSET). The result is true only if resolving that rule for the
     * given flag yields a pair equal to (LF, TEXT).
     */
    public boolean areCanonical(GsSvnEolStyleValue svnEolStyleValue,
                                GsSvnMimeTypeValue svnMimeTypeValue,
                                boolean binary) {
        GsSvnEolPair svnEolPair = createPair(svnEolStyleValue, svnMimeTypeValue);
        return isCanonical(svnEolPair, binary);
    }

    /**
     * Skips the Svn-to-Git step: the given Git pair alone selects the Git-to-Svn rule, and the
     * given Subversion pair is only what the resolved result is compared against.
     */
    public boolean areCanonical(GsSvnEolStyleValue svnEolStyleValue,
                                GsSvnMimeTypeValue svnMimeTypeValue,
                                GsTextAttributeValue textAttributeValue,
                                GsEolAttributeValue eolAttributeValue,
                                boolean binary) {
        GsSvnEolPair svnEolPair = createPair(svnEolStyleValue, svnMimeTypeValue);
        GsGitEolPair gitEolPair = createPair(textAttributeValue, eolAttributeValue);
        return isCanonical(svnEolPair, gitEolPair, binary);
    }

    private boolean isCanonical(GsSvnEolPair svnEolPair, boolean binary) {
        GsEolRule eolRule = getRule(svnEolPair);
        GsGitEolPair gitEolPair = createGitPair(eolRule);
        return isCanonical(svnEolPair, gitEolPair, binary);
    }

    /**
     * The Git-to-Svn rule can hold combined values, so it is resolved with the binary flag before
     * it is compared. Equality is decided by GsSvnEolPair.equals.
     */
    private boolean isCanonical(GsSvnEolPair svnEolPair, GsGitEolPair gitEolPair, boolean binary) {
        GsEolRule resultingRule = getRule(gitEolPair);
        GsResolvedEolRule resolvedRule = resultingRule.resolve(binary);
        GsSvnEolPair svnEolPairAgain = createSvnPair(resolvedRule);
        return svnEolPairAgain.equals(svnEolPair);
    }


    /**
     * A plain map lookup that yields null for an absent key; only the construction-time checks
     * make the covered pairs present.
     */
    @NotNull
    private GsEolRule getRule(@NotNull GsGitEolPair gitEolPair) {
        return gitToSvnRules.get(gitEolPair);
    }

    @NotNull
    private GsEolRule getRule(@NotNull GsSvnEolPair svnEolPair) {
        return svnToGitRules.get(svnEolPair);
    }

    private GsGitEolPair createPair(GsTextAttributeValue textAttributeValue, GsEolAttributeValue eolAttributeValue) {
        return new GsGitEolPair(textAttributeValue, eolAttributeValue);
    }

    private GsSvnEolPair createPair(GsSvnEolStyleValue svnEolStyleValue, GsSvnMimeTypeValue svnMimeTypeValue) {
        return new GsSvnEolPair(svnEolStyleValue, svnMimeTypeValue);
    }

    private GsGitEolPair createGitPair(GsEolRule rule) {
        return new GsGitEolPair(rule.getTextAttributeValue(), rule.getEolAttributeValue());
    }

    private GsSvnEolPair createSvnPair(GsResolvedEolRule resolvedRule) {
        return createPair(resolvedRule.getSvnEolStyleValue(), resolvedRule.getSvnMimeTypeValue());
    }

    /**
     * Completeness runs first, so the sanity checks only read rules from a table already checked
     * for gaps.
     */
    private void selfCheck() {
        completenessSelfCheck();
        sanitySelfCheck();
    }

    private void completenessSelfCheck() {
        completenessSelfCheckGitToSvn();
        completenessSelfCheckSvnToGit();
    }

    /**
     * Crosses every text value with every eol value, so adding an enum constant without matching
     * rows trips the assertion when the table is built.
     */
    private void completenessSelfCheckGitToSvn() {
        GsTextAttributeValue[] textAttributeValues = GsTextAttributeValue.values();
        GsEolAttributeValue[] eolAttributeValues = GsEolAttributeValue.values();
        boolean[] binaryValues = new boolean[]{true, false};

        for (GsTextAttributeValue textAttributeValue : textAttributeValues) {
            for (GsEolAttributeValue eolAttributeValue : eolAttributeValues) {
                for (boolean binary : binaryValues) {
                    selfCheckGitToSvn(textAttributeValue, eolAttributeValue, binary);
                }
            }
        }
    }

    /**
     * Each Subversion value is resolved with both binary flags before lookup, so a combined value
     * needs a rule for each of its resolutions.
     */
    private void completenessSelfCheckSvnToGit() {
        GsSvnEolStyleValue[] svnEolStyleValues = GsSvnEolStyleValue.values();
        GsSvnMimeTypeValue[] svnMimeTypeValues = GsSvnMimeTypeValue.values();
        boolean[] binaryValues = new boolean[]{true, false};

        for (GsSvnEolStyleValue svnEolStyleValue : svnEolStyleValues) {
            for (GsSvnMimeTypeValue svnMimeTypeValue : svnMimeTypeValues) {
                for (boolean binary : binaryValues) {
                    selfCheckSvnToGit(svnEolStyleValue, svnMimeTypeValue, binary);
                }
            }
        }
    }

    private void selfCheckGitToSvn(GsTextAttributeValue textAttributeValue, GsEolAttributeValue eolAttributeValue, boolean binary) {
        GsAssert.assertNotNull(getRule(textAttributeValue, eolAttributeValue));
    }

    private void selfCheckSvnToGit(GsSvnEolStyleValue svnEolStyleValue,
                                   GsSvnMimeTypeValue svnMimeTypeValue,
                                   boolean binary) {
        GsAssert.assertNotNull(getRule(svnEolStyleValue.resolve(binary), svnMimeTypeValue.resolve(binary)));
    }

    private void sanitySelfCheck() {
        checkForCrNonTranslation();
        checkForUnsetToNonTextTranslation();
    }

    /**
     * Resolves each mime type with binary false and requires the CR-style rule to give text UNSET,
     * so CR files never receive Git's text attribute.
     */
    private void checkForCrNonTranslation() {
        GsSvnMimeTypeValue[] mimeTypeValues = GsSvnMimeTypeValue.values();

        for (GsSvnMimeTypeValue mimeTypeValue : mimeTypeValues) {
            GsEolRule rule = getRule(GsSvnEolStyleValue.CR, mimeTypeValue.resolve(false));
            GsAssert.assertTrue(GsTextAttributeValue.UNSET.equals(rule.getTextAttributeValue()));
        }
    }

    /**
     * The same check for an unset eol style: with any mime type, it must translate to text UNSET.
     */
    private void checkForUnsetToNonTextTranslation() {
        GsSvnMimeTypeValue[] mimeTypeValues = GsSvnMimeTypeValue.values();

        for (GsSvnMimeTypeValue mimeTypeValue : mimeTypeValues) {
            GsEolRule rule = getRule(GsSvnEolStyleValue.UNSET, mimeTypeValue.resolve(false));
            GsAssert.assertTrue(GsTextAttributeValue.UNSET.equals(rule.getTextAttributeValue()));
        }
    }

    /**
     * Collects rules into two HashMaps, where a later rule with the same key replaces an earlier
     * one. build() hands these maps to the table uncopied.
     */
    private static class GsEolTranslationTableBuilder {
        final HashMap<GsGitEolPair, GsEolRule> gitToSvnRules;
        final HashMap<GsSvnEolPair, GsEolRule> svnToGitRules;


        GsEolTranslationTableBuilder() {
            gitToSvnRules = new HashMap<GsGitEolPair, GsEolRule>();
            svnToGitRules = new HashMap<GsSvnEolPair, GsEolRule>();
        }

        public GsEolTranslationTable build() {
            return new GsEolTranslationTable(gitToSvnRules, svnToGitRules);
        }

        public GsEolTranslationTableBuilder addGitToSvnRule(GsEolRule rule) {
            gitToSvnRules.put(new GsGitEolPair(rule.getTextAttributeValue(), rule.getEolAttributeValue()), rule);
            return this;
        }

        /**
         * resolveIgnoreBinarity asserts that the rule needs no binary check, so each Svn-to-Git
         * row must use Subversion values that do not depend on binarity.
         */
        public GsEolTranslationTableBuilder addSvnToGitRule(GsEolRule rule) {
            GsResolvedEolRule resolvedRule = rule.resolveIgnoreBinarity();
            svnToGitRules.put(new GsSvnEolPair(resolvedRule.getSvnEolStyleValue(), resolvedRule.getSvnMimeTypeValue()), rule);
            return this;
        }
    }
}
