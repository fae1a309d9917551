/*
 * Lists format versions; SGT_1208 is the only constant.
 */
package org.tmatesoft.translator.convert;

public enum FormatVersion {
    SGT_1208
}
