package cn.airxp.melhelper;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;
import android.webkit.WebResourceRequest;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;

import org.json.JSONObject;
import org.json.JSONTokener;

import unnamed.JsBridge;

/** Plays the page's part that Robolectric cannot, since its WebView runs no JavaScript. */
final class PageDriver {
    private PageDriver() {
    }

    /** Posts a request to the bridge that the page sees and returns the script the app answers with. */
    static String send(MainActivity activity, String request) throws InterruptedException {
        JsBridge bridge = (JsBridge) shadowOf(activity.getWebView()).getJavascriptInterface("NativeBridge");
        ThreadPoolExecutor executor = (ThreadPoolExecutor) bridge.executor;
        long done = executor.getCompletedTaskCount();
        bridge.postMessage(request);
        long end = System.currentTimeMillis() + 30_000;
        while (executor.getCompletedTaskCount() == done && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity.getWebView()).getLastEvaluatedJavascript();
    }

    /** The {id, ok, value, error} object that the answer hands to window.__MEL_DISPATCH__. */
    static JSONObject reply(MainActivity activity, String request) throws Exception {
        String script = send(activity, request);
        String prefix = "window.__MEL_DISPATCH__(";
        if (!script.startsWith(prefix) || !script.endsWith(");")) {
            throw new AssertionError("not a reply: " + script);
        }
        String literal = script.substring(prefix.length(), script.length() - 2);
        return new JSONObject((String) new JSONTokener(literal).nextValue());
    }

    /** A GET request for the url, as the WebView hands it to its client. */
    static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return true;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Collections.emptyMap();
            }
        };
    }
}
