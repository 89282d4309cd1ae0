/*
 * One record of the asset loader: the adapter whose delegate, a CommandHandler, serves the local
 * app host's paths from the activity's assets.
 */
package unnamed;

public final class PathHandler {
    public final ProviderFactoryAdapter adapter;

    public PathHandler(ProviderFactoryAdapter adapter) {
        this.adapter = adapter;
    }
}
