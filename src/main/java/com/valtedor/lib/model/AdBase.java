/*
 * A serializable pair of mutable type and name strings, which subclasses and holders such as
 * SelfAdData reuse.
 */
package com.valtedor.lib.model;

import java.io.Serializable;

/**
 * 广告信息对应的平台、信息。
 * <p/>
 * 作为信息基类，子类可以继承。
 */
public class AdBase implements Serializable {

    public String type; //广告类型

    public String name; //该条广告信息对应的名称

    public AdBase(String type, String name) {
        this.type = type;
        this.name = name;
    }

}
