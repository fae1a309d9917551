/*
 * Attribute of a node, classified by the same Type enum that path attributes use.
 */
package org.tmatesoft.translator.push;

public interface IGsCommitGraphNodeAttribute {
    IGsCommitGraphPathAttribute.Type getType();
}
