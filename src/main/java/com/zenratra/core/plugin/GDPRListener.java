package com.zenratra.core.plugin;

/**
 * Supertype of the consent listener.
 */
public interface GDPRListener {
}
