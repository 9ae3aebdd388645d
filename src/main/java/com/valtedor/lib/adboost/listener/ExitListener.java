package com.valtedor.lib.adboost.listener;

/**
 * Supertype of the exit ad listener.
 */
public abstract class ExitListener {
}
