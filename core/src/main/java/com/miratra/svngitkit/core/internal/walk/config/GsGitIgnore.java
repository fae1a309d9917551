/*
 * Marks a config as a gitignore file; all of its behaviour comes from GsConfigAbstract.
 */
package com.miratra.svngitkit.core.internal.walk.config;

import org.jetbrains.annotations.NotNull;

public class GsGitIgnore extends GsConfigAbstract {

    public GsGitIgnore() {
        super();
    }

    public GsGitIgnore(@NotNull String path) {
        super(path);
    }

}
