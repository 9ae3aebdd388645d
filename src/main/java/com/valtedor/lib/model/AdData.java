/*
 * Per-ad record that adds retry, shown, unit and category fields to AdBase, leaving type and name
 * null.
 */
package com.valtedor.lib.model;

public class AdData extends AdBase {

    public Integer retryCount = 0;
    public boolean isShown = false;
    public String adUnitId;
    public String adCategory;

    public AdData() {
        super(null, null);
    }
}
