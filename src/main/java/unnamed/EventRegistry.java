/*
 * Holds the listener maps for each event and the last issued event id.
 */
package unnamed;

import java.util.HashMap;

public final class EventRegistry {
  public final HashMap listeners = new HashMap();
  public int nextEventId;
}
