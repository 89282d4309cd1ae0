package cn.airxp.melhelper;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric, its host: mvn -q test -Dtest=RunApp [-Drequests=FILE]. Prints the
 * URL it loaded and the page it serves, then sends each line of FILE, one {"id":..,"cmd":..,"args":{..}}
 * a line, to the bridge as the page would and prints the script the app sends back.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = activity.getWebView();
        String url = shadowOf(webView).getLastLoadedUrl();
        System.out.println("loaded " + url);
        WebResourceResponse page = shadowOf(webView).getWebViewClient()
                .shouldInterceptRequest(webView, PageDriver.request(url));
        System.out.println("served " + page.getMimeType() + ":");
        System.out.println(new String(page.getData().readAllBytes(), StandardCharsets.UTF_8));
        String requests = System.getProperty("requests");
        if (requests == null) {
            return;
        }
        for (String line : Files.readAllLines(Paths.get(requests), StandardCharsets.UTF_8)) {
            if (!line.isBlank()) {
                System.out.println("> " + line);
                System.out.println("< " + PageDriver.send(activity, line));
            }
        }
    }
}
