/*
 * Resolves paths under a Git objects directory: the "info" directory, the "alternates" file inside
 * it, and the "pack" directory.
 */
package com.miratra.svngitkit.core.internal;

import java.io.File;

public class GsGitObjectsDirArea {
    private final File objectsDir;

    public GsGitObjectsDirArea(File objectsDir) {
        this.objectsDir = objectsDir;
    }

    public File getInfoDir() {
        return new File(this.objectsDir, "info");
    }
    public File getInfoAlternates() {
        return new File(this.getInfoDir(), "alternates");
    }
    public File getPackDir() {
        return new File(this.objectsDir, "pack");
    }
}
