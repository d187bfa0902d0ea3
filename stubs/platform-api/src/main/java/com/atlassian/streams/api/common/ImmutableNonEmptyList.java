/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api.common;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A list that has at least one element and does not change. */
public final class ImmutableNonEmptyList<E> extends AbstractList<E> {
    private final List<E> myElements;

    private ImmutableNonEmptyList(List<E> elements) {
        myElements = elements;
    }

    @SafeVarargs
    public static <E> ImmutableNonEmptyList<E> of(E first, E... rest) {
        List<E> all = new ArrayList<>();
        all.add(first);
        all.addAll(Arrays.asList(rest));
        return new ImmutableNonEmptyList<>(all);
    }

    public E get(int index) { return myElements.get(index); }
    public int size() { return myElements.size(); }
}
