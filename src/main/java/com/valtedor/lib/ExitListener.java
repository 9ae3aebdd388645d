package com.valtedor.lib;

/**
 * 默认的exit广告退出listener
 *
 */
public abstract class ExitListener extends com.valtedor.lib.adboost.listener.ExitListener {

    /**
     * 当用户点击了exit广告后, 响应此回调
     */
    public abstract void onExit();

    /**
     * 当用户点击了取消按钮后, 响应此回调
     */
    public abstract void onNo();

}
