package com.zenratra.sdk.dataacqu;

/**
 * Settings of the analytics buffer.
 */
public class SystemProps {
    /** The most event rows read for one upload. */
    public static int limit = 100;
}
