/*
 * Callback pair that signals when an initialisation starts and when it ends.
 */
package com.valtedor.lib;

public interface InitCallback{

    //开始
    void onStart();

    //结束
    void onEnd();
}
