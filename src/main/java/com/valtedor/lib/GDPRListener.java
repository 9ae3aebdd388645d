/*
 * Receives the user's GDPR consent choice through the agree or disagree callbacks.
 */
package com.valtedor.lib;

public interface GDPRListener extends com.zenratra.core.plugin.GDPRListener {

    /**
     * agree
     */
    void agree();

    /**
     * disagree
     */
    void disagree();
}
