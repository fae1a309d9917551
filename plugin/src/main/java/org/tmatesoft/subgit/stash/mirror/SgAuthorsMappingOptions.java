/*
 * Three immutable switches choose which author-mapping sources are stacked: the repository's local
 * file, the Stash user directory and the global file. DEFAULT turns all three on.
 */
package org.tmatesoft.subgit.stash.mirror;

public class SgAuthorsMappingOptions {
    public static final SgAuthorsMappingOptions DEFAULT = new SgAuthorsMappingOptions(true, true, true);

    private final boolean useLocal;
    private final boolean useStash;
    private final boolean useGlobal;

    public SgAuthorsMappingOptions(boolean useLocal, boolean useStash, boolean useGlobal) {
        this.useLocal = useLocal;
        this.useStash = useStash;
        this.useGlobal = useGlobal;
    }

    public boolean useLocal() {
        return useLocal;
    }

    public boolean useStash() {
        return useStash;
    }

    public boolean useGlobal() {
        return useGlobal;
    }
}
