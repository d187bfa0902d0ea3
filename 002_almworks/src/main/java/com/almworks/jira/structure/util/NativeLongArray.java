/*
 * Stores a growable list of longs in a plain long[] whose slot 0 holds the element count, with the
 * elements in slots 1 to count. Operations that may grow the storage return the array to use from
 * then on, so callers must keep the returned reference. The ThreadLocal overload stores that
 * replacement array back for them. threadLocal gives each thread its own list.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongSizedIterable;

import java.util.Iterator;

public class NativeLongArray {
    public static long[] create(int capacity) {
        assert capacity >= 0;
        // One extra slot holds the count, so create(2) returns an array of length 3.
        long[] array = new long[capacity + 1];
        array[0] = 0;
        return array;
    }

    public static int size(long[] array) {
        check(array);
        return (int)array[0];
    }

    public static long[] add(long[] array, long value) {
        check(array);
        int last = (int)array[0];
        // The array is full when the last used slot is its final index; for create(2), the third
        // add finds last == 2 and grows the array to length 6.
        if (last == (array.length - 1)) array = ensureCapacity(array);
        last++;
        array[last] = value;
        array[0] = last;
        return array;
    }

    public static void add(ThreadLocal<long[]> array, long value) {
        long[] oldArray = array.get();
        long[] newArray = NativeLongArray.add(oldArray, value);
        if (newArray != oldArray)
            array.set(newArray);
    }

    private static long[] ensureCapacity(long[] array) {
        // Doubling the length, count slot included, keeps growth amortised; an array from
        // create(0) has length 1 and grows to 2 on its first add.
        long[] newArray = new long[array.length << 1];
        System.arraycopy(array, 0, newArray, 0, array.length);
        return newArray;
    }

    public static long[] clear(long[] array) {
        check(array);
        array[0] = 0;
        return array;
    }

    public static boolean isEmpty(long[] array) {
        return size(array) == 0;
    }

    public static LongSizedIterable iterable(long[] array) {
        check(array);
        // Skips slot 0 by viewing indices 1 up to size + 1 exclusive.
        return new LongArray(array).subList(1, size(array) + 1);
    }

    public static String arrayToString(long[] array) {
        StringBuilder sb = new StringBuilder("[");
        String prefix = "";
        Iterator iterator = iterable(array).iterator();
        while (iterator.hasNext()) {
            LongIterator next = (LongIterator)iterator.next();
            sb.append(prefix).append(next.value());
            prefix = ",";
        }
        return sb.append("]").toString();
    }

    public static ThreadLocal<long[]> threadLocal(int capacity) {
        return ThreadLocal.withInitial(() -> NativeLongArray.create(capacity));
    }

    /**
     * These checks only run when assertions are enabled.
     */
    private static void check(long[] array) { assert array.length > 0 && array[0] < array.length; }
}
