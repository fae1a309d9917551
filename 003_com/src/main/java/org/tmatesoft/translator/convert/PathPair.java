package org.tmatesoft.translator.convert;

import org.tmatesoft.translator.util.TranslatorPath;

/**
 * Immutable pair of paths. Each side is stored as given, null included.
 */
public class PathPair {
    private final TranslatorPath left;
    private final TranslatorPath right;

    public PathPair(TranslatorPath left, TranslatorPath right) {
        this.left = left;
        this.right = right;
    }

    public TranslatorPath getLeft() {
        return left;
    }

    public TranslatorPath getRight() {
        return right;
    }
}
