/*
 * Plain holder of seven synchronization flags with getters and setters. DEFAULT turns on branches,
 * tags, properties, externals and empty-directory preservation, and turns off merge ignoring and
 * verbose output. The no-arg constructor goes through resetDefaults instead, which differs from
 * DEFAULT only in leaving tags off.
 */
package org.tmatesoft.translator.convert;

public class SyncOptions {
    /**
     * DEFAULT is a single shared mutable instance, so calling a setter on it changes it for every
     * reader.
     */
    public static final SyncOptions DEFAULT = new SyncOptions(
            true, true, true, true, true, false, false);
    private boolean syncBranches;
    private boolean syncTags;
    private boolean syncProperties;
    private boolean syncExternals;
    
    private boolean preserveEmptyDirs;

    private boolean ignoreMerges; 

    private boolean verbose;

    /**
     * Arguments come in field order: branches, tags, properties, externals, preserveEmptyDirs,
     * ignoreMerges, verbose.
     */
    public SyncOptions(boolean syncBranches, boolean syncTags, boolean syncProperties,
                       boolean syncExternals, boolean preserveEmptyDirs, boolean ignoreMerges, boolean verbose) {
        this.syncBranches = syncBranches;
        this.syncTags = syncTags;
        this.syncProperties = syncProperties;
        this.syncExternals = syncExternals;
        this.preserveEmptyDirs = preserveEmptyDirs;
        this.ignoreMerges = ignoreMerges;
        this.verbose = verbose;
    }

    public SyncOptions() {
        resetDefaults();
    }

    /**
     * Can be called on an existing instance to restore these values; it overwrites all seven
     * flags.
     */
    public void resetDefaults() {
        setSyncExternals(true);
        setSyncBranches(true);
        setSyncTags(false);
        setSyncProperties(true);
        setVerbose(false);
        setPreserveEmptyDirs(true);
        setIgnoreMerges(false);
    }

    public boolean getSyncBranches() {
        return syncBranches;
    }

    public void setSyncBranches(boolean syncBranches) {
        this.syncBranches = syncBranches;
    }

    public boolean getSyncTags() {
        return syncTags;
    }

    public void setSyncTags(boolean syncTags) {
        this.syncTags = syncTags;
    }

    public boolean getSyncProperties() {
        return syncProperties;
    }

    public void setSyncProperties(boolean syncProperties) {
        this.syncProperties = syncProperties;
    }

    public boolean getSyncExternals() {
        return syncExternals;
    }

    public void setSyncExternals(boolean syncExternals) {
        this.syncExternals = syncExternals;
    }

    public boolean getPreserveEmptyDirs() {
        return preserveEmptyDirs;
    }

    public void setPreserveEmptyDirs(boolean preserveEmptyDirs) {
        this.preserveEmptyDirs = preserveEmptyDirs;
    }

    public boolean getIgnoreMerges() {
        return ignoreMerges;
    }

    public void setIgnoreMerges(boolean ignoreMerges) {
        this.ignoreMerges = ignoreMerges;
    }

    public boolean getVerbose() {
        return verbose;
    }

    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }
}
