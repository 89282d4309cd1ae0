/*
 * WebView client that rebuilds the activity's WebView after its renderer dies and serves requests
 * for the local app host from APK assets. Other http or https navigations go to an external VIEW
 * intent. Asset serving walks the PathHandler records held in the adapter's delegate and takes the
 * first whose host and path match. It then opens the asset without its leading slash, unwraps
 * .svgz with gzip and guesses the MIME type from the path.
 */
package unnamed;

import android.content.Intent;
import android.content.res.AssetManager;
import android.net.Uri;
import android.util.Log;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import androidx.webkit.WebViewClientCompat;

import cn.airxp.melhelper.MainActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.zip.GZIPInputStream;

public final class AppWebViewClient extends WebViewClientCompat {
    public final ProviderFactoryAdapter adapter;
    public final MainActivity           activity;

    public AppWebViewClient(ProviderFactoryAdapter adapter,
                            MainActivity activity) {
        super();
        this.adapter  = adapter;
        this.activity = activity;
    }

    @Override
    public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
        // Only the activity's own WebView is rebuilt. Returning false for any other view leaves
        // the loss to the platform, which ends the app process.
        if (activity.webView == null) {
            return false;
        }

        WebView activityWeb = activity.getWebView();
        if (v != activityWeb) {
            return false;
        }

        ViewParent parent = v.getParent();
        ViewGroup parentGroup = parent instanceof ViewGroup
                ? (ViewGroup) parent
                : null;
        if (parentGroup != null) {
            parentGroup.removeView(v);
        }
        // The dead view is detached and destroyed because it cannot be reused after its renderer
        // is gone.
        v.destroy();

        // throwUninitialized always throws, so a null container never reaches removeAllViews.
        ViewGroup container = activity.container;
        if (container == null) {
            ReflectUtilsKt.throwUninitialized("container");
        }
        container.removeAllViews();

        // The new view goes into the container after it was cleared, so the container ends up
        // holding only the replacement.
        WebView newWebView = activity.createWebView();
        container.addView(newWebView);

        return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(
            WebView v, WebResourceRequest req
    ) {
        Uri uri = req.getUrl();
        // Here the adapter's delegate must be a list of PathHandler records, and the first
        // matching record answers the request.
        ArrayList records = (ArrayList) adapter.delegate;
        int size = records.size();
        for (int i = 0; i < size; i++) {
            PathHandler record = (PathHandler) records.get(i);

            String scheme = uri.getScheme();
            boolean isHttpOrHttps = scheme.equals("http")
                    || scheme.equals("https");

            ProviderFactoryAdapter handler = null;
            // Only http or https requests to the local app host with an absolute path get a
            // handler. Anything else leaves the handler null, and that record is skipped.
            if (isHttpOrHttps
                    && uri.getAuthority().equals("tauri.localhost")) {
                String path = uri.getPath();
                if (path.startsWith("/")) {
                    handler = record.adapter;
                }
            }

            if (handler == null) continue;

            String responsePath = uri.getPath();
            // replaceFirst removes one slash, so "/index.html" becomes "index.html". For "//a" the
            // check below strips the second slash, leaving "a".
            String assetRelPath = responsePath.replaceFirst("/", "");
            try {
                CommandHandler commandHandler
                        = (CommandHandler) handler.delegate;
                String cleanPath = assetRelPath;

                if (cleanPath.length() > 1 && cleanPath.charAt(0) == '/') {
                    cleanPath = cleanPath.substring(1);
                }

                AssetManager asset = commandHandler.activity.getAssets();
                InputStream s      = asset.open(cleanPath,
                        AssetManager.ACCESS_STREAMING);

                // .svgz assets are gzip-compressed, so the stream is unwrapped before the WebView
                // reads it. The MIME type is still guessed from assetRelPath, not cleanPath.
                if (cleanPath.endsWith(".svgz")) {
                    s = new GZIPInputStream(s);
                }

                String mime = CommandHandler.guessMimeType(assetRelPath);

                return new WebResourceResponse(mime, null, s);
            } catch (IOException e) {
                Log.e("WebViewAssetLoader",
                        "Error opening asset path: " + assetRelPath,
                        e);
                // A non-null response with no data is still used, so a missing asset does not fall
                // through to the network.
                return new WebResourceResponse(null, null, null);
            }
        }
        // Null lets the WebView load the request normally.
        return null;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
        Uri uri = req.getUrl();
        String scheme = uri.getScheme();
        // Lowercasing with the root locale lets "HTTPS" match without locale-specific case rules.
        String lowerScheme = scheme != null ? scheme.toLowerCase(Locale.ROOT) : null;

        boolean isHttp =
                ReflectUtilsKt.safeEquals(lowerScheme, "http")
                        || ReflectUtilsKt.safeEquals(lowerScheme, "https");
        // Non-web schemes return false and are left to the WebView.
        if (!isHttp) {
            return false;
        }

        String host = uri.getHost();
        boolean matchesLocalhost =
                ReflectUtilsKt.safeEquals(host, "tauri.localhost");
        // Navigation within the local app host stays in the WebView.
        if (matchesLocalhost) {
            return false;
        }

        // External links open outside the app
        try {
            Intent i = new Intent(Intent.ACTION_VIEW, uri);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // A failure to start the activity, such as no app handling the link, is ignored. True
            // is still returned, so the WebView never loads the external page.
            activity.startActivity(i);
        } catch (Exception ignored) {
        }

        return true;
    }
}
