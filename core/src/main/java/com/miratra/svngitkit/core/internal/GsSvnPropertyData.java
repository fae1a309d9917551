/*
 * Holds a Subversion property name together with its SVNKit value, both set once in the
 * constructor and only read afterwards.
 */
package com.miratra.svngitkit.core.internal;

import org.tmatesoft.svn.core.SVNPropertyValue;

public class GsSvnPropertyData {

    private final String name;
    private final SVNPropertyValue value;

    public GsSvnPropertyData(String name, SVNPropertyValue value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public SVNPropertyValue getValue() {
        return value;
    }

}
