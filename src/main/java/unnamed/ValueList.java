/*
 * A list of entries, each an array of values: getEntry reads the value at an offset of the entry
 * at an index, and removeAt drops an entry. links.size follows the entry count.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;

public final class ValueList {
    public final ListLinks links = new ListLinks();
    private final ArrayList<Object[]> entries;

    public ValueList(Object[]... entries) {
        this.entries = new ArrayList<>(Arrays.asList(entries));
        links.size = entries.length;
    }

    public Object getEntry(int index, int offset) {
        return entries.get(index)[offset];
    }

    public void removeAt(int index) {
        entries.remove(index);
        links.size = entries.size();
    }
}
