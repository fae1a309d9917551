/*
 * A Callback whose run does nothing.
 */
package org.tmatesoft.translator.history;

class NoopCallback implements Callback{

    public void run() {
    }
}
