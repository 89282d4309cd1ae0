/*
 * Wraps an untyped delegate as a WebViewProviderFactory. Each method casts the delegate to the
 * boundary factory interface and wraps the returned InvocationHandler with
 * BoundaryProxies.createProxy as the matching boundary interface. Given an activity, the
 * constructor builds a CommandHandler as the delegate. If the delegate lacks the interface a
 * method needs, that method's cast fails with ClassCastException.
 */
package unnamed;

import android.webkit.WebView;

import cn.airxp.melhelper.MainActivity;

import java.lang.reflect.InvocationHandler;

import org.chromium.support_lib_boundary.StaticsBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderBoundaryInterface;
import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;
import org.chromium.support_lib_boundary.WebkitToCompatConverterBoundaryInterface;

public final class ProviderFactoryAdapter implements WebViewProviderFactory {
    /**
     * Untyped: other classes cast it to the type they expect, so its runtime type decides which
     * methods and callers can use it.
     */
    public final Object delegate;

    public ProviderFactoryAdapter(Object delegate) {
        this.delegate = delegate;
    }

    public ProviderFactoryAdapter(MainActivity activity) {
        this.delegate = new CommandHandler(activity);
    }

    @Override
    public String[] getSupportedFeatures() {
        return ((WebViewProviderFactoryBoundaryInterface) delegate).getSupportedFeatures();
    }

    @Override
    public WebViewProviderBoundaryInterface createWebView(WebView webView) {
        // The handler returned for the new WebView is wrapped so it can be called through
        // WebViewProviderBoundaryInterface.
        InvocationHandler h = ((WebViewProviderFactoryBoundaryInterface) delegate).createWebView(webView);
        return (WebViewProviderBoundaryInterface) BoundaryProxies.createProxy(
                WebViewProviderBoundaryInterface.class,
                h);
    }

    @Override
    public StaticsBoundaryInterface getStatics() {
        InvocationHandler s = ((WebViewProviderFactoryBoundaryInterface) delegate).getStatics();
        return (StaticsBoundaryInterface) BoundaryProxies.createProxy(
                StaticsBoundaryInterface.class,
                s);
    }

    @Override
    public WebkitToCompatConverterBoundaryInterface getWebkitToCompatConverter() {
        InvocationHandler s = ((WebViewProviderFactoryBoundaryInterface) delegate).getWebkitToCompatConverter();
        return (WebkitToCompatConverterBoundaryInterface) BoundaryProxies.createProxy(
                WebkitToCompatConverterBoundaryInterface.class,
                s);
    }
}
