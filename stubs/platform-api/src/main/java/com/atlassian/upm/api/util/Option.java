/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.upm.api.util;

import com.google.common.base.Function;
import com.google.common.base.Supplier;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

/** A value that may be absent; iterating it yields the value once, or nothing. */
public final class Option<A> implements Iterable<A> {
    private static final Option<?> NONE = new Option<>(null);

    private final A value;

    private Option(A value) {
        this.value = value;
    }

    public static <A> Option<A> some(A value) {
        if (value == null) throw new NullPointerException("value");
        return new Option<>(value);
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public boolean isDefined() {
        return value != null;
    }

    public A get() {
        if (value == null) throw new NoSuchElementException();
        return value;
    }

    public <B> B fold(Supplier<? extends B> none, Function<? super A, ? extends B> some) {
        return value == null ? none.get() : some.apply(value);
    }

    @Override
    public Iterator<A> iterator() {
        return value == null ? Collections.<A>emptyIterator() : Collections.singleton(value).iterator();
    }

    public static <A> Option<A> option(A value) {
        return value == null ? Option.<A>none() : some(value);
    }

    public A getOrNull() {
        return value;
    }

    public A getOrElse(A other) {
        return value == null ? other : value;
    }
}
