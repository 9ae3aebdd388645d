/*
 * One shared config holds the protocol and a map from module name to its callable static methods.
 * The chain setProtocol, then registerModule, must run before injectJs builds the page script from
 * that map. callJsPrompt uses the same map to parse and run each prompt message, so only methods
 * present at registration can be called.
 */
package com.valtedor.lib.utils.jsbridge;

import android.app.Activity;
import android.webkit.WebView;

import core.internal.LogUtils;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Joins a local page to the registered modules. The injected script defines
 * window[protocol][module][method](param), which calls prompt("protocol://module/method?param");
 * the page's prompt handler hands that message to callJsPrompt, which runs the method and gives
 * its String result back as the prompt's answer. When the script is in, it calls the page's
 * onBridgeReady() if the page has one.
 */
public final class JSBridge {

    /**
     * The single instance; setup goes through its chained setters and the static methods read it.
     */
    private static final JSBridge config = new JSBridge();

    private String protocol;
    /**
     * Module name to method name to Method, kept in registration order, so the script defines
     * modules in that order; a second module with the same name replaces the first.
     */
    private final Map<String, Map<String, Method>> modules = new LinkedHashMap<String, Map<String, Method>>();

    public static JSBridge getConfig() {
        return config;
    }

    public JSBridge setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    @SafeVarargs
    public final JSBridge registerModule(Class<? extends JsModule>... moduleClasses) {
        for (Class<? extends JsModule> moduleClass : moduleClasses) {
            try {
                Map<String, Method> methods = new LinkedHashMap<String, Method>();
                // getMethods lists only public methods, including inherited ones; among same-named
                // overloads that pass the filter, the last one seen wins.
                for (Method method : moduleClass.getMethods()) {
                    Class<?>[] types = method.getParameterTypes();
                    // A method qualifies when it is static, its first parameter is Activity or a
                    // subclass, and its second is exactly String.
                    if (Modifier.isStatic(method.getModifiers()) && types.length == 2
                            && Activity.class.isAssignableFrom(types[0]) && types[1] == String.class) {
                        methods.put(method.getName(), method);
                    }
                }
                // A module class needs a no-argument constructor, used only to read its name; a
                // class that fails is logged and skipped, and the loop goes on to the rest.
                modules.put(moduleClass.getDeclaredConstructor().newInstance().getModuleName(), methods);
            } catch (ReflectiveOperationException e) {
                LogUtils.logError(e);
            }
        }
        return this;
    }

    public static void injectJs(WebView webView) {
        String protocol = config.protocol;
        StringBuilder js = new StringBuilder("(function(){var b=window['" + protocol + "']={};");
        js.append("function call(m,f,p){if(p===undefined||p===null)p='';else if(typeof p!=='string')p=JSON.stringify(p);")
                .append("return prompt('" + protocol + "://'+m+'/'+f+'?'+encodeURIComponent(p));}");
        for (Map.Entry<String, Map<String, Method>> module : config.modules.entrySet()) {
            String name = module.getKey();
            js.append("b['" + name + "']={};");
            for (String method : module.getValue().keySet()) {
                js.append("b['" + name + "']['" + method + "']=function(p){return call('" + name + "','" + method + "',p);};");
            }
        }
        js.append("if(window.onBridgeReady)window.onBridgeReady();})();");
        // No result callback is given, so the script's value is dropped.
        webView.evaluateJavascript(js.toString(), null);
    }

    /**
     * Runs the method that the message "protocol://module/method?param" names; null when the
     * message is not for this protocol or names no registered method.
     */
    public static String callJsPrompt(Activity activity, WebView view, String message) {
        String prefix = config.protocol + "://";
        if (message == null || !message.startsWith(prefix)) {
            return null;
        }
        String path = message.substring(prefix.length());
        String param = "";
        // The first '?' splits off the parameter, which is decoded back to the original string.
        int query = path.indexOf('?');
        try {
            if (query != -1) {
                param = URLDecoder.decode(path.substring(query + 1), "UTF-8");
                path = path.substring(0, query);
            }
            // Exactly two segments are required: "ui/show" runs, while "ui", "ui/" (split drops
            // the trailing empty part) and "ui/a/b" return null.
            String[] parts = path.split("/");
            Map<String, Method> methods = config.modules.get(parts[0]);
            Method method = methods != null && parts.length == 2 ? methods.get(parts[1]) : null;
            if (method == null) {
                return null;
            }
            // The receiver is null because only static methods were registered; an activity of the
            // wrong subtype makes invoke throw, which the catch below turns into null.
            Object result = method.invoke(null, activity, param);
            return result != null ? result.toString() : null;
        } catch (Exception e) {
            LogUtils.logError(e);
            return null;
        }
    }
}
