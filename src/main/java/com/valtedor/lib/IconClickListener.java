package com.valtedor.lib;

/**
 * icon默认监听器
 *
 */
public interface IconClickListener extends com.valtedor.lib.adboost.listener.IconClickListener{
    /**
     * icon被点击时回调
     */
    void onIconClick();
}
