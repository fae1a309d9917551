/*
 * Pairs a Git text/eol attribute combination with a Subversion eol-style/mime-type combination.
 * The Subversion side can depend on whether the content is binary, so callers turn a rule into a
 * concrete GsResolvedEolRule by resolving it for a known binarity. The two factories differ only
 * in the order of their arguments and build identical objects.
 */
package com.miratra.svngitkit.core.internal.eol;

import com.miratra.svngitkit.core.internal.GsAssert;

public class GsEolRule {
    /**
     * Arguments are taken in Subversion-first order but are stored exactly as the Git-first
     * factory below stores them.
     */
    public static GsEolRule svnToGit(GsSvnEolStyleValue svnEolStyleValue,
                                     GsSvnMimeTypeValue svnMimeTypeValue,
                                     GsTextAttributeValue textAttributeValue,
                                     GsEolAttributeValue eolAttributeValue) {
        return new GsEolRule(textAttributeValue, eolAttributeValue, svnEolStyleValue, svnMimeTypeValue);
    }

    public static GsEolRule gitToSvn(GsTextAttributeValue textAttributeValue,
                                     GsEolAttributeValue eolAttributeValue,
                                     GsSvnEolStyleValue svnEolStyleValue,
                                     GsSvnMimeTypeValue svnMimeTypeValue) {
        return new GsEolRule(textAttributeValue, eolAttributeValue, svnEolStyleValue, svnMimeTypeValue);
    }

    private final GsTextAttributeValue textAttributeValue;
    private final GsEolAttributeValue eolAttributeValue;
    protected final GsSvnEolStyleValue svnEolStyleValue;
    protected final GsSvnMimeTypeValue svnMimeTypeValue;

    protected GsEolRule(GsTextAttributeValue value, GsEolAttributeValue attributeValue, GsSvnEolStyleValue styleValue, GsSvnMimeTypeValue typeValue) {
        textAttributeValue = value;
        eolAttributeValue = attributeValue;
        svnEolStyleValue = styleValue;
        svnMimeTypeValue = typeValue;
    }

    @Override
    public String toString() {
        return "GsEolRule{" +
                "textAttributeValue=" + textAttributeValue +
                ", eolAttributeValue=" + eolAttributeValue +
                ", svnEolStyleValue=" + svnEolStyleValue +
                ", svnMimeTypeValue=" + svnMimeTypeValue +
                '}';
    }

    public GsTextAttributeValue getTextAttributeValue() {
        return textAttributeValue;
    }

    public GsEolAttributeValue getEolAttributeValue() {
        return eolAttributeValue;
    }

    /**
     * True if either Subversion value reports that it needs binarity. Such a rule must be resolved
     * with an explicit flag rather than through resolveIgnoreBinarity().
     */
    public boolean requiresBinaryCheck() {
        return svnEolStyleValue.requiresBinaryCheck() || svnMimeTypeValue.requiresBinaryCheck();
    }

    /**
     * Only the two Subversion values are resolved against the flag; the Git text and eol values
     * pass into the result unchanged.
     */
    public GsResolvedEolRule resolve(boolean binary) {
        return new GsResolvedEolRule(textAttributeValue, eolAttributeValue, svnEolStyleValue.resolve(binary), svnMimeTypeValue.resolve(binary));
    }

    /**
     * The GsAssert check rejects rules whose Subversion side depends on binarity. The table
     * builder relies on this method to compute the key of every Svn-to-Git rule.
     */
    public GsResolvedEolRule resolveIgnoreBinarity() {
        GsAssert.assertTrue(!requiresBinaryCheck());
        return resolve(false);
    }

}
