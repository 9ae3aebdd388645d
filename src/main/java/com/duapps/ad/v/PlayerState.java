/*
 * Integer states that VideoPlayerView moves between and reports. IDLE is both the start and the
 * state after release. ERROR makes start do nothing until setup runs again.
 */
package com.duapps.ad.v;

/**
 * The states of a {@link VideoPlayerView}.
 */
public final class PlayerState {
    public static final int IDLE = 0;
    public static final int PREPARING = 1;
    public static final int PREPARED = 2;
    public static final int PLAYING = 3;
    public static final int PAUSED = 4;
    /** Handed to onPrepared when a pause came during preparation: playback waits for start(). */
    public static final int STOPPED = 5;
    public static final int COMPLETED = 6;
    public static final int ERROR = 7;

    private PlayerState() {
    }
}
