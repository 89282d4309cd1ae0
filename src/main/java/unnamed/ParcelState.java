/*
 * A cache that parcel readers share with their children, keyed by name.
 */
package unnamed;

import java.util.HashMap;

public final class ParcelState extends HashMap<String, Object> {
}
