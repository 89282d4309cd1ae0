/*
 * Stand-in for the WebView support library's boundary interface of the provider factory, which no
 * registry here serves: only the four methods that ProviderFactoryAdapter calls.
 */
package org.chromium.support_lib_boundary;

import android.webkit.WebView;

import java.lang.reflect.InvocationHandler;

public interface WebViewProviderFactoryBoundaryInterface {
    String[] getSupportedFeatures();

    InvocationHandler createWebView(WebView webView);

    InvocationHandler getStatics();

    InvocationHandler getWebkitToCompatConverter();
}
