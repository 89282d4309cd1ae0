/*
 * Reads and writes length-prefixed fields in a Parcel between dataStart and dataEnd. Each field is
 * stored as a size int, a field id int and its payload. writeField records where each field begins
 * and, when the next field starts, patches the earlier size slot. seekField walks records forward
 * from position by jumping over each size. createChild opens a nested reader over a sub-range that
 * shares the same parcel and caches.
 */
package unnamed;

import android.os.Parcel;
import android.util.SparseIntArray;

public final class ParcelDataReader extends ParcelReaderBase {
    public final Parcel parcel;
    public final int dataStart;
    public final int dataEnd;
    public final String prefix;

    /**
     * Maps each written field id to the parcel offset of its size slot, so writeField can go back
     * and patch that slot.
     */
    public final SparseIntArray offsets = new SparseIntArray();
    public int position;
    /**
     * -1 means no field is open yet, so the first writeField patches nothing.
     */
    public int currentField = -1;
    public int currentKey = -1;

    public ParcelDataReader(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "",
                new ParcelState(), new ParcelState(), new ParcelState());
    }

    public ParcelDataReader(Parcel parcel, int dataStart, int dataEnd,
                            String prefix,
                            ParcelState readCache, ParcelState writeCache, ParcelState parcelizerCache) {
        super(readCache, writeCache, parcelizerCache);
        this.parcel = parcel;
        this.dataStart = dataStart;
        this.dataEnd = dataEnd;
        this.position = dataStart;
        this.prefix = prefix;
    }

    @Override
    public final boolean seekField(int field) {
        // Keys are compared by their decimal strings, so the search stops once the current key
        // sorts after the target as text. For key 5 and target 12 it stops at once, because "5"
        // sorts after "12".
        while (position < dataEnd) {
            int current = currentKey;

            if (current == field) {
                return true;
            }

            String aString = String.valueOf(current);
            String bString = String.valueOf(field);
            if (aString.compareTo(bString) > 0) {
                return false;
            }

            parcel.setDataPosition(position);

            // The stored size counts from the size slot itself, so adding it to position lands on
            // the next record's header.
            int subSize = parcel.readInt();
            currentKey = parcel.readInt();

            position += subSize;
        }

        return currentKey == field;
    }

    @Override
    public final ParcelDataReader createChild() {
        int data = parcel.dataPosition();
        // A reader still at its start gives the child its own end. Otherwise the child ends at
        // position, which is the start of the record after the current one.
        int endPos = (position == dataStart ? dataEnd : position);

        String childPrefix = prefix + "  ";
        return new ParcelDataReader(
                parcel, data, endPos, childPrefix,
                readCache, writeCache, parcelizerCache);
    }

    @Override
    public final void writeField(int field) {
        int prev = currentField;

        Parcel parcel = this.parcel;
        SparseIntArray offsets = this.offsets;

        // Patch the size of the previous field before starting a new one
        if (prev >= 0) {
            int i = offsets.get(prev);
            int pos = parcel.dataPosition();
            parcel.setDataPosition(i);
            // The size runs from the size slot to the current write position, so it covers both
            // header ints and the payload.
            parcel.writeInt(pos - i);
            parcel.setDataPosition(pos);
        }

        currentField = field;
        offsets.put(field, parcel.dataPosition());

        // The placeholder 0 is overwritten only when a later writeField call patches this field.
        parcel.writeInt(0);
        parcel.writeInt(field);
    }
}
