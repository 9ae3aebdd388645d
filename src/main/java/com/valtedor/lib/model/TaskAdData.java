/*
 * Links a task to a SelfAdData. hasTaskTime reports whether taskTime, in epoch seconds, lies
 * within six hours of now.
 */
package com.valtedor.lib.model;

import java.io.Serializable;

public class TaskAdData implements Serializable {

    public long taskTime;
    public String type;
    public String page;
    public SelfAdData adData;
    public boolean hasInstall;

    public boolean hasTaskTime() {
        // The window is 21600 seconds: a task started 20000 seconds ago gives true, one started
        // 21601 seconds ago gives false, and a future taskTime gives true.
        long nowTime = System.currentTimeMillis() / 1000;
        long taskTimeLong = 6 * 60 * 60;
        return nowTime - taskTime <= taskTimeLong;
    }
}
