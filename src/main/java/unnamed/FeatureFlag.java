/*
 * A WebView feature with a public name and the internal name that the WebView provider reports.
 * isSupported is the subclass's own check; isAvailable asks the provider's factory for its
 * supported features, and a provider without the support library glue has none.
 */
package unnamed;

import java.util.Arrays;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public abstract class FeatureFlag {
    public final String publicName;
    public final String internalName;

    public FeatureFlag(String publicName, String internalName) {
        this.publicName = publicName;
        this.internalName = internalName;
    }

    public abstract boolean isSupported();

    public boolean isAvailable() {
        String[] features;
        try {
            features = new ProviderFactoryAdapter(BoundaryProxies.createProxy(
                    WebViewProviderFactoryBoundaryInterface.class,
                    ReflectUtilsKt.loadProviderFactory())).getSupportedFeatures();
        } catch (ReflectiveOperationException e) {
            features = new String[0];
        }
        return Arrays.asList(features).contains(internalName);
    }
}
