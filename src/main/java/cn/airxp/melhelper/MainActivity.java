/*
 * The app's start: a container padded by the window insets holds one WebView that shows the page
 * served from the APK's assets under the local app host. The page talks to the app through the
 * JsBridge registered as NativeBridge. The saved theme mode is applied at start.
 */
package cn.airxp.melhelper;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.view.ViewGroup;
import android.view.WindowInsetsController;
import android.webkit.WebView;
import android.widget.FrameLayout;

import java.util.ArrayList;

import unnamed.AlgorithmicDarkeningFeature;
import unnamed.AppWebViewClient;
import unnamed.DispatchRunnable;
import unnamed.InsetsPaddingListener;
import unnamed.JsBridge;
import unnamed.PathHandler;
import unnamed.ProviderFactoryAdapter;
import unnamed.ReflectUtilsKt;
import unnamed.WindowAppearance;

public class MainActivity extends Activity {
    public WebView webView;
    public ViewGroup container;
    private JsBridge bridge;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        container = new FrameLayout(this);
        container.setOnApplyWindowInsetsListener(new InsetsPaddingListener());
        setContentView(container);
        bridge = new JsBridge(this);
        container.addView(createWebView());
        String mode = getSharedPreferences("mel_shell", MODE_PRIVATE).getString("theme_mode", "light");
        new DispatchRunnable(this, mode, 2).run();
    }

    public WebView getWebView() {
        if (webView == null) {
            ReflectUtilsKt.throwUninitialized("webView");
        }
        return webView;
    }

    /** Builds and sets up a new WebView and keeps it as webView; the caller adds it to the container. */
    public WebView createWebView() {
        WebView view = new WebView(this);
        view.getSettings().setJavaScriptEnabled(true);
        view.addJavascriptInterface(bridge, "NativeBridge");
        ArrayList<PathHandler> handlers = new ArrayList<>();
        handlers.add(new PathHandler(new ProviderFactoryAdapter(this)));
        view.setWebViewClient(new AppWebViewClient(new ProviderFactoryAdapter(handlers), this));
        webView = view;
        view.loadUrl("https://tauri.localhost/index.html");
        return view;
    }

    /** "night" gives light status-bar icons and lets the WebView darken the page; any other mode is light. */
    public void applyTheme(String mode) {
        boolean night = "night".equals(mode);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowAppearance.setLightStatusBars(getWindow().getInsetsController(), night ? 0 : WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
        if (new AlgorithmicDarkeningFeature().isSupported()) {
            getWebView().getSettings().setAlgorithmicDarkeningAllowed(night);
        }
    }
}
