/*
 * Plain holder of device and app descriptors for statistics. The raw infos list starts empty, so
 * callers can add to it without a null check.
 */
package com.valtedor.lib.model;

import java.util.ArrayList;
import java.util.List;

public class StatisticsInfo {

    public String host;
    public String ver;
    public String terminalId;
    public String reg;
    public String osv;
    public String appv;
    public String sdkv;
    public String model;
    public String lang;
    public String tzone;
    public String dpi;
    public String utype;
    public List infos = new ArrayList();

}
