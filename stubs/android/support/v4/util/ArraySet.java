/*
 * Stand-in for the Android support library's ArraySet (not served by any registry here): a set
 * kept in an array list, for the few entries it holds.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

public class ArraySet<E> extends AbstractSet<E> {

    private final ArrayList<E> items = new ArrayList<>();

    @Override
    public boolean add(E item) {
        return !items.contains(item) && items.add(item);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
