/*
 * A single shared clock for the records that pins a wall time to the elapsed clock when calibrated
 * and adds elapsed time since then.
 */
package com.zenratra.sdk.dataacqu.utils;

import android.os.SystemClock;

/**
 * The clock of the records: once calibrated, the time runs on from the calibration along the
 * elapsed clock, so later changes of the device clock do not move it.
 */
public class TimeUtils {
    private static TimeUtils instance = null;
    /**
     * Public and set only by calibrate; while false, getTime falls back to the device clock.
     */
    public boolean isCalibrated = false;
    private long calibratedTime;
    private long calibratedElapsed;

    public static synchronized TimeUtils getInstance() {
        if (instance == null) {
            instance = new TimeUtils();
        }
        return instance;
    }

    public synchronized void calibrate(long time) {
        this.calibratedTime = time;
        this.calibratedElapsed = SystemClock.elapsedRealtime();
        this.isCalibrated = true;
    }

    /** The time in milliseconds; the device clock until calibrated. */
    public synchronized long getTime() {
        if (!this.isCalibrated) {
            return System.currentTimeMillis();
        }
        // Calibrated with time T while the elapsed clock reads 5000, a later reading of 8000 gives
        // T + 3000.
        return this.calibratedTime + SystemClock.elapsedRealtime() - this.calibratedElapsed;
    }
}
