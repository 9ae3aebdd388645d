/*
 * Gives a class of static page commands a name, under which registerModule files its methods.
 */
package com.valtedor.lib.utils.jsbridge;

/**
 * A group of page commands: each public static (WebActivity, String) method of the class is
 * callable from the page as window[protocol][moduleName][method](param).
 */
public interface JsModule {

    String getModuleName();
}
