/*
 * End-to-end tests of each bridge command. A JSON request with id 5 goes through PageDriver.reply,
 * and each test checks the decoded reply object. The helpers layer on each other: send checks that
 * the id comes back, value also requires ok and returns the value, and error requires a failure
 * and returns its message. For the update check, a local HttpServer is started once per test, and
 * its URL is passed in through the update.manifest.url system property. The server reads its
 * status and body from fields on each request, so later calls can change the answer. stop clears
 * the property and stops the server after every test.
 */
package cn.airxp.melhelper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import unnamed.JsBridge;

/** Each command as the page sends it: JsBridge, DispatchRunnable, CommandHandler, the reply script. */
@RunWith(RobolectricTestRunner.class)
public class CommandsTest {
    private MainActivity activity;
    private HttpServer server;
    /**
     * Set by checkUpdate and read by the server's handler on each request, so one server can give
     * several answers.
     */
    private int status;
    private String manifest;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        // Cleared so that a later test never reaches the server stopped below.
        System.clearProperty("update.manifest.url");
        if (server != null) {
            server.stop(0);
        }
    }

    private JSONObject send(String cmd, String args) throws Exception {
        // The request is built by concatenation, so args must already be a JSON object literal and
        // cmd must need no escaping. For example, send("net_type", "{}") posts
        // {"id":5,"cmd":"net_type","args":{}}.
        JSONObject reply = PageDriver.reply(activity, "{\"id\":5,\"cmd\":\"" + cmd + "\",\"args\":" + args + "}");
        assertEquals(5, reply.getInt("id"));
        return reply;
    }

    private Object value(String cmd, String args) throws Exception {
        JSONObject reply = send(cmd, args);
        // The reply's error text is the assertion message, so a failed command shows its reason.
        assertTrue(reply.getString("error"), reply.getBoolean("ok"));
        return reply.get("value");
    }

    private String error(String cmd, String args) throws Exception {
        JSONObject reply = send(cmd, args);
        assertFalse(reply.getBoolean("ok"));
        return reply.getString("error");
    }

    @Test
    public void appVersion() throws Exception {
        assertEquals("3.6.4", value("app_version", "{}"));
    }

    @Test
    public void dataDirInfo() throws Exception {
        JSONObject info = (JSONObject) value("data_dir_info", "{}");
        File dir = activity.getFilesDir();
        // The data directory reported is the app's files directory, given as an absolute path, and
        // it exists.
        assertEquals(dir.getAbsolutePath(), info.getString("path"));
        assertTrue(info.getBoolean("exists"));
    }

    @Test
    public void setNativeTheme() throws Exception {
        assertEquals("ok", value("set_native_theme", "{\"mode\":\"night\"}"));
        // The mode is saved under the same preference that MainActivity reads at start, so the
        // choice survives a restart.
        assertEquals("night", activity.getSharedPreferences("mel_shell", 0).getString("theme_mode", null));
        assertEquals(0xFF0A1526, shadowOf(activity.getWebView()).getBackgroundColor());
        assertEquals(0xFF0A1526, ((ColorDrawable) activity.container.getBackground()).getColor());
        // Night clears APPEARANCE_LIGHT_STATUS_BARS (bit 8) and sets both backgrounds to the night
        // color.
        assertEquals(0, activity.getWindow().getInsetsController().getSystemBarsAppearance() & 8);

        value("set_native_theme", "{\"mode\":\"day\"}");
        assertEquals(0xFFEEF5FF, ((ColorDrawable) activity.container.getBackground()).getColor());
        // Any mode other than "night", here "day", counts as light: the container gets the other
        // color and bit 8 is set.
        assertEquals(8, activity.getWindow().getInsetsController().getSystemBarsAppearance() & 8);

        // A missing mode fails with org.json's own message for an absent key, so getString's
        // exception text reaches the page.
        assertEquals("No value for mode", error("set_native_theme", "{}"));
    }

    private JSONObject checkUpdate(int status, String manifest) throws Exception {
        this.status = status;
        this.manifest = manifest;
        if (server == null) {
            // Port 0 lets the system pick a free port; the real port is read back when the URL
            // property is set.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/downloads/android-version.json", exchange -> {
                // The handler reads the fields at request time rather than capturing them, so each
                // checkUpdate call can change the reply.
                byte[] body = this.manifest.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(this.status, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
            server.start();
            System.setProperty("update.manifest.url",
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/downloads/android-version.json");
        }
        return (JSONObject) value("check_pc_update", "{}");
    }

    private static String manifest(String version, String url, String sha256) {
        return "{\"version\":\"" + version + "\",\"notes\":\"n\",\"url\":\"" + url + "\",\"sha256\":\"" + sha256 + "\"}";
    }

    private static void assertFailed(JSONObject result, String error) throws Exception {
        assertEquals(error, result.getString("error"));
        // A failed check reports an error but no update, and it blanks every manifest field rather
        // than leaving any out.
        assertFalse(result.getBoolean("has_update"));
        for (String key : new String[] {"latest", "notes", "url", "sha256"}) {
            assertEquals("", result.getString(key));
        }
    }

    @Test
    public void checkPcUpdate() throws Exception {
        JSONObject newer = checkUpdate(200, manifest("v3.10.0", "https://STATIC.example/a.apk", "ab12"));
        assertEquals("3.6.4", newer.getString("current"));
        // Versions compare as numbers, part by part: v3.10.0 beats 3.6.4 because 10 > 6, even
        // though "10" sorts before "6" as text. The leading "v" is accepted.
        assertTrue(newer.getBoolean("has_update"));
        assertEquals("v3.10.0", newer.getString("latest"));
        assertEquals("n", newer.getString("notes"));
        // The host check passes the uppercase host, and the URL is returned as sent.
        assertEquals("https://STATIC.example/a.apk", newer.getString("url"));
        assertEquals("ab12", newer.getString("sha256"));
        assertEquals("", newer.getString("error"));

        for (String version : new String[] {"3.6.4.0", "3.6.3-beta"}) {
            JSONObject same = checkUpdate(200, manifest(version, "https://static.example/a.apk", "ab12"));
            assertFalse(version, same.getBoolean("has_update"));
            assertEquals(version, same.getString("latest"));
        }

        // A non-200 status fails the check, and the message carries the HTTP status code.
        assertFailed(checkUpdate(404, "{}"), "\u6e05\u5355\u62c9\u53d6\u5931\u8d25\uff08HTTP 404\uff09");
        String missing = "\u6e05\u5355\u5b57\u6bb5\u7f3a\u5931\uff08version/url/sha256\uff09";
        assertFailed(checkUpdate(200, manifest("3.7", "https://static.example/a.apk", "")), missing);
        // An empty sha256 or an empty version counts as a missing field, just as an absent one
        // would.
        assertFailed(checkUpdate(200, manifest("", "https://static.example/a.apk", "ab")), missing);
        String host = "\u6e05\u5355 url \u4e0d\u5728\u5141\u8bb8\u7684\u57df\u540d\u5185";
        assertFailed(checkUpdate(200, manifest("3.7", "https://other.example/a.apk", "ab")), host);
        // The URL must use https on the allowed host: a different host, or http on the right host,
        // both fail.
        assertFailed(checkUpdate(200, manifest("3.7", "http://static.example/a.apk", "ab")), host);
        // Only a non-empty error is required for a body that is not JSON; its text is not fixed.
        assertFalse(checkUpdate(200, "not json").getString("error").isEmpty());
    }

    @Test
    public void unsupportedUpdateCommandsReportTheirMessage() throws Exception {
        // These commands always fail, each with its own fixed message, whatever the args.
        assertEquals("\u5f53\u524d\u5e73\u53f0\u4e0d\u652f\u6301\u5e94\u7528\u5185\u9759\u9ed8\u5b89\u88c5",
                error("install_pc_update", "{}"));
        assertEquals("\u5b89\u5353\u7aef\u66f4\u65b0\u8bf7\u5728\u68c0\u67e5\u66f4\u65b0\u540e\u6309\u63d0\u793a"
                + "\u7528\u6d4f\u89c8\u5668\u4e0b\u8f7d APK \u5b89\u88c5", error("download_pc_update", "{}"));
        assertEquals("\u5f53\u524d\u5e73\u53f0\u4e0d\u652f\u6301\u4ece\u5e94\u7528\u5185\u6253\u5f00\u6570\u636e\u76ee\u5f55",
                error("open_data_dir", "{}"));
    }

    @Test
    public void netType() throws Exception {
        // Robolectric's default active network is reported as "cellular".
        assertEquals("cellular", value("net_type", "{}"));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int transport : new int[] {NetworkCapabilities.TRANSPORT_WIFI, NetworkCapabilities.TRANSPORT_ETHERNET}) {
            NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
            shadowOf(caps).addTransportType(transport);
            shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
            // Both the Wi-Fi and the Ethernet transports are reported as "wifi".
            assertEquals("wifi", value("net_type", "{}"));
        }
        shadowOf(cm).setActiveNetworkInfo(null);
        assertNull(cm.getActiveNetwork());
        // With no active network the answer is "unknown" rather than a failure.
        assertEquals("unknown", value("net_type", "{}"));
    }

    @Test
    public void openUrl() throws Exception {
        assertEquals("ok", value("plugin:opener|open_url", "{\"url\":\"Https://example.org/x\"}"));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("Https://example.org/x", intent.getDataString());
        // The scheme check ignores case. The intent carries the URL unchanged and has
        // FLAG_ACTIVITY_NEW_TASK set.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Only http and https links are opened; a file URL fails with a fixed message.
        assertEquals("\u4ec5\u652f\u6301\u6253\u5f00 http/https \u94fe\u63a5",
                error("plugin:opener|open_url", "{\"url\":\"file:///etc/hosts\"}"));
        assertEquals("No value for url", error("plugin:opener|open_url", "{}"));
        // Neither failed call started an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void listenAndUnlisten() throws Exception {
        // listen returns ids from one counter shared by all events: 1, 2, 3 across "tick" and
        // "tock". The handler field is optional.
        assertEquals(1, value("plugin:event|listen", "{\"event\":\"tick\",\"handler\":7}"));
        assertEquals(2, value("plugin:event|listen", "{\"event\":\"tick\",\"handler\":8}"));
        assertEquals(3, value("plugin:event|listen", "{\"event\":\"tock\"}"));
        JsBridge bridge = (JsBridge) shadowOf(activity.getWebView()).getJavascriptInterface("NativeBridge");
        // The listeners map is keyed by event name; each value maps handler keys to their
        // registrations.
        Map<?, ?> tick = (Map<?, ?>) bridge.listeners.listeners.get("tick");
        assertEquals(2, tick.size());

        // By event id: 1 is handler 7's; 8 matches no event id and is taken as handler 8's key.
        assertEquals("ok", value("plugin:event|unlisten", "{\"event\":\"tick\",\"eventId\":1}"));
        assertFalse(tick.containsKey(7));
        assertEquals("ok", value("plugin:event|unlisten", "{\"event\":\"tick\",\"eventId\":8}"));
        assertTrue(tick.isEmpty());
        // Unlistening an event that has no listeners still succeeds.
        assertEquals("ok", value("plugin:event|unlisten", "{\"event\":\"none\",\"eventId\":1}"));
        // eventId is required; its absence gives org.json's missing-key message.
        assertEquals("No value for eventId", error("plugin:event|unlisten", "{\"event\":\"tick\"}"));
    }

    @Test
    public void unknownCommand() throws Exception {
        // An unknown command fails with a fixed prefix followed by the command name.
        assertEquals("\u672a\u77e5\u547d\u4ee4: nope", error("nope", "{}"));
    }
}
