package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;

/** Test glue of a WebView provider: its factory reports the features in {@link #features}. */
public final class SupportLibReflectionUtil {
    public static String[] features = new String[0];

    private SupportLibReflectionUtil() {
    }

    public static InvocationHandler createWebViewProviderFactory() {
        return (proxy, method, args) -> method.getName().equals("getSupportedFeatures") ? features : null;
    }
}
