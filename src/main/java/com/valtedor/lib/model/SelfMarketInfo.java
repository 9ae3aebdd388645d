/*
 * Serializable holder for an ad's market tags and market URL.
 */
package com.valtedor.lib.model;

import java.io.Serializable;

public class SelfMarketInfo implements Serializable {

    public String[] marketTags;
    public String marketUrl;

}
