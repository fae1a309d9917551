/*
 * Holds two files, left and right, that are fixed at construction; null is neither checked nor
 * replaced.
 */
package org.tmatesoft.translator.convert;

import java.io.File;

public class PathPair {
    private final File left;
    private final File right;

    public PathPair(File left, File right) {
        this.left = left;
        this.right = right;
    }

    public File getLeft() {
        return left;
    }

    public File getRight() {
        return right;
    }
}
