/*
 * Empty package-private class with no members or behavior of its own.
 */
package org.tmatesoft.translator.sync;

class Marker {

}
