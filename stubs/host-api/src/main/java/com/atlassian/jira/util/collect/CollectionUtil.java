/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.collect;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.function.Predicate;

public final class CollectionUtil {
    private CollectionUtil() {
    }

    public static <T> List<T> toList(Iterable<? extends T> iterable) {
        List<T> list = new ArrayList<>();
        for (T t : iterable) list.add(t);
        return list;
    }

    public static <T> boolean contains(Iterable<? extends T> iterable, Predicate<? super T> predicate) {
        for (T t : iterable) {
            if (predicate.test(t)) return true;
        }
        return false;
    }

    /** The first element; NoSuchElementException when there is none. */
    public static <T> T first(Iterable<? extends T> iterable) {
        Iterator<? extends T> it = iterable.iterator();
        if (!it.hasNext()) throw new NoSuchElementException();
        return it.next();
    }
}
