/*
 * Records, for one path, the first value seen for each of the keys text, eol, svneol, diff and
 * merge as attributes are passed to process. Later values for a key already found are ignored, so
 * whichever arrives first wins. The plain getters return null for keys never seen; the NotNull
 * variants, which exist for three of the keys, return UNSET instead.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import com.miratra.svngitkit.core.exceptions.GsFormatException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collects attribute values which are related to eol for the particular file/dir path
 */
public class GsEolAttributeProcessor implements GsAttributesProcessor {
    /**
     * Value of the first "eol" attribute found
     */
    private GsAttributeValue eolValue;
    /**
     * Value of the first "text" attribute found
     */
    private GsAttributeValue textValue;
    /**
     * Value of the first "svneol" attribute found
     */
    private GsAttributeValue svnEolValue;

    /**
     * Value of the first "diff" attribute found
     */
    private GsAttributeValue diffValue;

    /**
     * Value of the first "merge" attribute found
     */
    private GsAttributeValue mergeValue;

    /**
     * The flags, not the value fields, mark a key as found, so a key stays settled even if its
     * first value was null.
     */
    private boolean textFound = false;
    private boolean eolFound = false;
    private boolean svnEolFound = false;
    private boolean diffFound = false;
    private boolean mergeFound = false;

    public boolean shouldProcessDirOnlyRules() {
        // Returns false, telling the collector not to apply rules limited to directories.
        return false;
    }

    public void process(final GsAttribute attribute) throws GsFormatException {
        // Each attribute matches at most one branch, keys are compared case-sensitively, and keys
        // not listed are ignored. For example, eol=lf followed by eol=crlf keeps lf.
        if (!textFound && "text".equals(attribute.getKey())) {
            textValue = attribute.getValue();
            textFound = true;
        } else if (!eolFound && "eol".equals(attribute.getKey())) {
            eolValue = attribute.getValue();
            eolFound = true;
        } else if (!svnEolFound && "svneol".equals(attribute.getKey())) {
            svnEolValue = attribute.getValue();
            svnEolFound = true;
        } else if (!diffFound && "diff".equals(attribute.getKey())) {
            diffValue = attribute.getValue();
            diffFound = true;
        } else if (!mergeFound && "merge".equals(attribute.getKey())) {
            mergeValue = attribute.getValue();
            mergeFound = true;
        }
    }

    @Nullable
    public GsAttributeValue getEolValue() {
        return eolValue;
    }

    @Nullable
    public GsAttributeValue getTextValue() {
        return textValue;
    }

    @Nullable
    public GsAttributeValue getSvnEolValue() {
        return svnEolValue;
    }

    public GsAttributeValue getDiffValue() {
        return diffValue;
    }

    public GsAttributeValue getMergeValue() {
        return mergeValue;
    }

    @NotNull
    public GsAttributeValue getEolValueNotNull() {
        // A missing eol is reported as UNSET, so callers cannot tell it apart from a value equal
        // to UNSET.
        return eolValue == null ? GsAttributeValue.UNSET : eolValue;
    }

    @NotNull
    public GsAttributeValue getTextValueNotNull() {
        return textValue == null ? GsAttributeValue.UNSET : textValue;
    }

    @NotNull
    public GsAttributeValue getSvnEolValueNotNull() {
        return svnEolValue == null ? GsAttributeValue.UNSET : svnEolValue;
    }
}
