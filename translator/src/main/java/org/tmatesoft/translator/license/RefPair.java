/*
 * Pairs a ref's direct target id with the id reached after peeling tags.
 */
package org.tmatesoft.translator.license;

import com.miratra.svngitkit.core.model.TreeId;

class RefPair {

    final TreeId direct;
    final TreeId peeled;

    public RefPair( TreeId direct, TreeId peeled ) {
        this.direct = direct;
        this.peeled = peeled;
    }
}
