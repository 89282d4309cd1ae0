/*
 * Robolectric tests that start MainActivity after saving "night" as the theme mode and check the
 * results the page depends on: the WebView in place with the bridge and the saved theme, asset
 * serving limited to the local host, external links handed to other apps, the WebView replaced
 * after renderer loss, and bridge replies run on the main thread. Each check reads the client
 * through the activity's current WebView.
 */
package cn.airxp.melhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Insets;
import android.os.Looper;
import android.view.WindowInsets;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AppWebViewClient;
import unnamed.CommandHandler;
import unnamed.JsBridge;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private MainActivity activity;

    @Before
    public void start() {
        // The mode is committed before the activity is built so that onCreate reads "night".
        // commit writes synchronously, so the value is already there when setup runs.
        RuntimeEnvironment.getApplication().getSharedPreferences("mel_shell", 0).edit()
                .putString("theme_mode", "night").commit();
        // setup() drives the activity through onCreate to resumed, so the WebView, the bridge and
        // the start-time theme already exist when each test runs.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private WebViewClient client() {
        // Goes through getWebView on every call, so it always reads the client of whichever
        // WebView is current.
        return shadowOf(activity.getWebView()).getWebViewClient();
    }

    @Test
    public void startShowsPageWithBridgeAndSavedTheme() {
        WebView webView = activity.getWebView();
        assertSame(activity.container, webView.getParent());
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertTrue(shadowOf(webView).getJavascriptInterface("NativeBridge") instanceof JsBridge);
        assertTrue(client() instanceof AppWebViewClient);
        assertEquals("https://tauri.localhost/index.html", shadowOf(webView).getLastLoadedUrl());
        // The saved "night" mode gives the WebView this background color at start.
        assertEquals(0xFF0A1526, shadowOf(webView).getBackgroundColor());
        // Bit 8 is APPEARANCE_LIGHT_STATUS_BARS; it is clear for night, so the status bar keeps
        // light icons.
        assertEquals(0, activity.getWindow().getInsetsController().getSystemBarsAppearance() & 8);

        activity.container.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.statusBars(), Insets.of(0, 24, 0, 0)).build());
        // The container's inset listener turns the status-bar inset into padding: a top inset of
        // 24 gives a top padding of 24.
        assertEquals(24, activity.container.getPaddingTop());
    }

    @Test
    public void servesLocalAssetsOnly() throws Exception {
        WebView webView = activity.getWebView();
        WebResourceResponse page = client().shouldInterceptRequest(webView,
                PageDriver.request("https://tauri.localhost/index.html"));
        assertEquals("text/html", page.getMimeType());
        // The page is served from the assets as text/html, and its body uses the bridge's
        // postMessage.
        assertTrue(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8).contains("NativeBridge.postMessage"));

        WebResourceResponse icon = client().shouldInterceptRequest(webView,
                PageDriver.request("https://tauri.localhost/icon.svgz"));
        assertEquals("image/svg+xml", icon.getMimeType());
        assertTrue(new String(icon.getData().readAllBytes(), StandardCharsets.UTF_8).startsWith("<svg"));

        WebResourceResponse missing = client().shouldInterceptRequest(webView,
                PageDriver.request("https://tauri.localhost/missing.js"));
        // A missing file on the local host still gets a response, with null data, while any other
        // host gets null and is left for the WebView to load itself.
        assertNull(missing.getData());
        assertNull(client().shouldInterceptRequest(webView, PageDriver.request("https://example.org/index.html")));

        Locale saved = Locale.getDefault();
        // Under the Turkish locale a default-locale lowercasing turns "I" into a dotless i, so
        // "ICO" would not match "ico"; the MIME lookup must not depend on the locale.
        Locale.setDefault(new Locale("tr", "TR"));
        try {
            assertEquals("image/x-icon", CommandHandler.guessMimeType("favicon.ICO"));
        } finally {
            // The default locale is restored even if the assertion fails, so later tests are
            // unaffected.
            Locale.setDefault(saved);
        }
    }

    @Test
    public void externalLinksLeaveTheApp() {
        WebView webView = activity.getWebView();
        // An uppercase scheme still counts as http(s). Returning true keeps the page from loading
        // the link, and an ACTION_VIEW intent carries the URL unchanged.
        assertTrue(client().shouldOverrideUrlLoading(webView, PageDriver.request("HTTPS://example.org/a")));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("HTTPS://example.org/a", intent.getDataString());

        // Local pages stay in the WebView (false). A mailto link is neither loaded here nor opened
        // elsewhere.
        assertFalse(client().shouldOverrideUrlLoading(webView, PageDriver.request("https://tauri.localhost/b.html")));
        assertFalse(client().shouldOverrideUrlLoading(webView, PageDriver.request("mailto:a@example.org")));
        // getNextStartedActivity takes intents off a queue, so null proves that neither of the
        // last two links started anything.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void rendererLossReplacesTheWebView() {
        WebView dead = activity.getWebView();
        RenderProcessGoneDetail detail = new RenderProcessGoneDetail() {
            public boolean didCrash() {
                return true;
            }

            public int rendererPriorityAtExit() {
                return 0;
            }
        };
        // The client only acts for the activity's current view; a renderer loss reported for
        // another view returns false and replaces nothing.
        assertFalse(client().onRenderProcessGone(new WebView(activity), detail));
        // For the current view it returns true, and the activity swaps in a new view.
        assertTrue(shadowOf(dead).getWebViewClient().onRenderProcessGone(dead, detail));

        WebView fresh = activity.getWebView();
        assertNotSame(dead, fresh);
        assertTrue(shadowOf(dead).wasDestroyCalled());
        // The dead view is destroyed and its slot reused: the container still holds exactly one
        // child, the new view.
        assertEquals(1, activity.container.getChildCount());
        assertSame(fresh, activity.container.getChildAt(0));
        assertEquals("https://tauri.localhost/index.html", shadowOf(fresh).getLastLoadedUrl());
        // The new view gets the same setup as at start: the index page loaded and the bridge
        // registered again.
        assertTrue(shadowOf(fresh).getJavascriptInterface("NativeBridge") instanceof JsBridge);
    }

    @Test
    public void bridgeAnswersOnTheUiThread() throws Exception {
        JsBridge bridge = (JsBridge) shadowOf(activity.getWebView()).getJavascriptInterface("NativeBridge");
        bridge.sendResponse(3, true, null, null);
        // sendResponse only posts the script to the main looper, so nothing has run until the
        // looper is idled.
        assertNull(shadowOf(activity.getWebView()).getLastEvaluatedJavascript());
        shadowOf(Looper.getMainLooper()).idle();
        // The reply object {id, ok, value, error} is encoded as JSON, then quoted again as a
        // JavaScript string argument, hence the escaped quotes; a null error becomes "".
        assertEquals("window.__MEL_DISPATCH__(\"{\\\"id\\\":3,\\\"ok\\\":true,\\\"value\\\":null,\\\"error\\\":\\\"\\\"}\");",
                shadowOf(activity.getWebView()).getLastEvaluatedJavascript());

        JSONObject bad = PageDriver.reply(activity, "{not json");
        // A request that is not JSON still gets a reply, with id -1, ok false, a null value and a
        // non-empty error.
        assertEquals(-1, bad.getInt("id"));
        assertFalse(bad.getBoolean("ok"));
        assertTrue(bad.isNull("value"));
        assertFalse(bad.getString("error").isEmpty());
    }
}
