/*
 * Feature flag for algorithmic darkening, supported natively from API 33. Below API 29, a passing
 * base check is not enough. The current WebView package is looked up, through the platform call
 * from API 26 or through WebViewPackageLookup on older releases, and the feature counts only if
 * the leading number of its version name is at least 105.
 */
package unnamed;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.webkit.WebView;

import java.lang.reflect.InvocationTargetException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AlgorithmicDarkeningFeature extends FeatureFlag {
    /**
     * Matches only digits at the very start of the version name, so "105.0.1" gives 105 and a name
     * starting with a letter gives no match.
     */
    public final Pattern versionPattern = Pattern.compile("\\A\\d+");

    public AlgorithmicDarkeningFeature() {
        super("ALGORITHMIC_DARKENING", "ALGORITHMIC_DARKENING");
    }

    @Override
    public final boolean isSupported() {
        return Build.VERSION.SDK_INT >= 33;
    }

    @Override
    public final boolean isAvailable() {
        boolean available = super.isAvailable();
        if (available) {
            int sdk = Build.VERSION.SDK_INT;
            // From API 29 on, the base result is returned unchanged.
            if (sdk < 29) {
                PackageInfo packageInfo;
                if (sdk >= 26) {
                    packageInfo = WebView.getCurrentWebViewPackage();
                } else {
                    packageInfo = null;
                    try {
                        // A reflection failure leaves packageInfo null, which makes the feature
                        // unavailable.
                        packageInfo = WebViewPackageLookup.getWebViewPackage();
                    } catch (ClassNotFoundException | IllegalAccessException | InvocationTargetException
                            | NoSuchMethodException e) {
                    }
                }
                return hasMinimumVersion(packageInfo);
            }
        }
        return available;
    }

    // Older platforms need a WebView whose major version is at least 105
    private boolean hasMinimumVersion(PackageInfo packageInfo) {
        // Without package info the version cannot be checked, so the feature is treated as
        // unavailable.
        if (packageInfo == null) {
            return false;
        }

        Matcher matcher = versionPattern.matcher(
                packageInfo.versionName);

        if (!matcher.find()) {
            return false;
        }

        String majorDigits = packageInfo.versionName.substring(
                matcher.start(), matcher.end());
        int majorVersion = Integer.parseInt(majorDigits);

        return majorVersion >= 105;
    }
}
