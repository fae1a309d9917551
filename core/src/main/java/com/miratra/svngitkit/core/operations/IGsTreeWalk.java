/*
 * Exposes a tree walk's tree count, depth and path, the element at an index, and an input stream
 * for a position.
 */
package com.miratra.svngitkit.core.operations;

import com.miratra.svngitkit.core.exceptions.GsException;

import java.io.InputStream;

public interface IGsTreeWalk {

    int getTreesCount();

    int getDepth();

    IGsTreeWalkElement get(int i);

    InputStream openInputStream(int pos)
            throws GsException;

    String getPath();

}
