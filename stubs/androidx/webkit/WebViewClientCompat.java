/*
 * Stand-in for androidx.webkit.WebViewClientCompat, which no registry here serves: a plain
 * WebViewClient, since the app only subclasses it and overrides WebViewClient's own methods.
 */
package androidx.webkit;

import android.webkit.WebViewClient;

public class WebViewClientCompat extends WebViewClient {
}
