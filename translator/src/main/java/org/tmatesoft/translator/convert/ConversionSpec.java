/*
 * Holds the settings for one conversion, fixed at construction and only read afterwards through
 * getters, with no derived values or logic of its own.
 */
package org.tmatesoft.translator.convert;

import com.miratra.svngitkit.core.operations.GsBranchBinding;

/**
 * Immutable description of one conversion: source and target, revision range, mapping revision and
 * format. Values are stored as given, and the range is not checked.
 */
public class ConversionSpec {

    private final GsBranchBinding sourceId;

    private final GsBranchBinding targetId;

    private final long startRevision;

    private final long endRevision;

    /**
     * This is a separate field from start and end, so it is not required to fall within that
     * range.
     */
    private final long mappingRevision;

    /**
     * There is no null check here, so getFormat returns null if the caller passed null.
     */
    private final FormatVersion format;

    /**
     * Source and target share a type, as do the three revisions, so swapped arguments still
     * compile and would be stored without complaint.
     */
    public ConversionSpec(GsBranchBinding sourceId, GsBranchBinding targetId, long startRevision, long endRevision, long mappingRevision, FormatVersion format) {
        this.sourceId = sourceId;
        this.targetId = targetId;
        this.startRevision = startRevision;
        this.endRevision = endRevision;
        this.mappingRevision = mappingRevision;
        this.format = format;
    }

    public GsBranchBinding getSourceId() {
        return sourceId;
    }

    public GsBranchBinding getTargetId() {
        return targetId;
    }

    public long getStartRevision() {
        return startRevision;
    }

    public long getEndRevision() {
        return endRevision;
    }

    public long getMappingRevision() {
        return mappingRevision;
    }

    public FormatVersion getFormat() {
        return format;
    }
}
