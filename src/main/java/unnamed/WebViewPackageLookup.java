/*
 * Finds the loaded WebView package on releases before API 26, which have no public call for it,
 * through the platform's hidden WebViewFactory.
 */
package unnamed;

import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationTargetException;

public abstract class WebViewPackageLookup {
    public static PackageInfo getWebViewPackage() throws ClassNotFoundException,
            IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Class<?> factory = Class.forName("android.webkit.WebViewFactory");
        return (PackageInfo) factory.getMethod("getLoadedPackageInfo").invoke(null);
    }
}
