package com.valtedor.lib.adboost.listener;

/**
 * Supertype of the icon ad listener.
 */
public interface IconClickListener {
}
