/*
 * Abstract task scope: a containment test plus a parent link.
 */
package org.tmatesoft.subgit.stash.mirror.scheduler;

public abstract class SgTaskScope {

    public abstract boolean includes(SgTaskScope others);

    public abstract SgTaskScope parent();
}
