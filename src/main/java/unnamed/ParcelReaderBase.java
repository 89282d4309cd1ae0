/*
 * Base of the parcel field readers: holds the read, write and parcelizer caches that a reader
 * hands on to its children, and declares the field operations.
 */
package unnamed;

public abstract class ParcelReaderBase {
    public final ParcelState readCache;
    public final ParcelState writeCache;
    public final ParcelState parcelizerCache;

    public ParcelReaderBase(ParcelState readCache, ParcelState writeCache, ParcelState parcelizerCache) {
        this.readCache = readCache;
        this.writeCache = writeCache;
        this.parcelizerCache = parcelizerCache;
    }

    public abstract boolean seekField(int field);

    public abstract ParcelReaderBase createChild();

    public abstract void writeField(int field);
}
