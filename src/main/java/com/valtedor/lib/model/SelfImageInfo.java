package com.valtedor.lib.model;

import java.io.Serializable;

/**
 * Describes one ad image; imgtype "l" marks landscape and "p" portrait here.
 */
public class SelfImageInfo implements Serializable {

    public int height; //图片高度
    public int width; //图片宽度
    /**
     * Relative path, joined to the image base URL before loading.
     */
    public String imgurl; //图片下载地址
    public String imgtype; //决定图片的类型, 是否为横版图片或者竖版图片
    public String language; //图片语言

}
