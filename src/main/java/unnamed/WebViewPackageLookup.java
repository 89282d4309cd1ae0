/*
 * Finds the loaded WebView package on releases before API 26, which have no public call for it,
 * through the platform's hidden WebViewFactory. initialized turns true once a lookup has run.
 */
package unnamed;

import android.content.pm.PackageInfo;

import java.lang.reflect.InvocationTargetException;

public abstract class WebViewPackageLookup {
    public static boolean initialized;

    public static PackageInfo getWebViewPackage() throws ClassNotFoundException,
            IllegalAccessException, InvocationTargetException, NoSuchMethodException {
        Class<?> factory = Class.forName("android.webkit.WebViewFactory");
        PackageInfo packageInfo = (PackageInfo) factory.getMethod("getLoadedPackageInfo").invoke(null);
        initialized = true;
        return packageInfo;
    }
}
