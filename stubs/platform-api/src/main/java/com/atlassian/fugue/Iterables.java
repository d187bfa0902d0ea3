/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.fugue;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class Iterables {
    private Iterables() {
    }

    /** The first element that passes, or none. */
    public static <A> Option<A> findFirst(Iterable<A> elements, com.google.common.base.Predicate<? super A> predicate) {
        for (A a : elements) {
            if (predicate.apply(a)) return Option.some(a);
        }
        return Option.none();
    }

    /** Pairs of the elements at the same places, as long as the shorter one lasts. */
    public static <A, B> Iterable<Pair<A, B>> zip(Iterable<A> as, Iterable<B> bs) {
        List<Pair<A, B>> result = new ArrayList<>();
        Iterator<A> ia = as.iterator();
        Iterator<B> ib = bs.iterator();
        while (ia.hasNext() && ib.hasNext()) result.add(Pair.pair(ia.next(), ib.next()));
        return result;
    }
}
