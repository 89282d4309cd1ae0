/*
 * The bookkeeping of a ValueList: how many entries it holds.
 */
package unnamed;

public final class ListLinks {
    public int size;
}
