/*
 * Iterates a ValueList by index, reading each entry through parent.getEntry with a fixed offset,
 * and can remove the last returned entry. size is taken from the list's links at creation and
 * reduced on each remove, so entries added afterwards are not visited.
 */
package unnamed;

import java.util.Iterator;
import java.util.NoSuchElementException;

public final class ValueIterator implements Iterator {
    public final int       offset;
    public int             size;
    public int             index;
    public boolean         canRemove;
    public final ValueList parent;

    public ValueIterator(ValueList parent, int offset) {
        this.offset = offset;
        this.parent = parent;
        this.canRemove = false;
        ListLinks links = parent.links;
        this.size = links.size;
    }

    @Override
    public final boolean hasNext() {
        return index < size;
    }

    @Override
    public final Object next() {
        if (!hasNext())
            throw new NoSuchElementException();

        int pos = index;
        Object value = parent.getEntry(pos, offset);
        index++;
        canRemove = true;
        return value;
    }

    @Override
    public final void remove() {
        if (!canRemove) {
            throw new IllegalStateException();
        }
        // Stepping index back makes the next call return the entry that moved into the removed
        // slot. Clearing canRemove makes a second remove before next throw.
        int pos = --index;
        size--;
        canRemove = false;
        parent.removeAt(pos);
    }
}
