package com.valtedor.lib.ads;

/**
 * Supertype of the ad listeners.
 */
public abstract class AdListener {
}
