/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api.common;

import java.util.NoSuchElementException;
import java.util.function.Function;

/** A value or none. */
public abstract class Option<A> {
    private static final Option<Object> NONE = new Option<Object>() {
        public Object get() { throw new NoSuchElementException(); }
        public boolean isDefined() { return false; }
    };

    public abstract A get();

    public abstract boolean isDefined();

    public A getOrElse(A other) {
        return isDefined() ? get() : other;
    }

    public <B> Option<B> map(Function<? super A, ? extends B> f) {
        return isDefined() ? option(f.apply(get())) : none();
    }

    /**
     * Without an equals here, Options compare by identity, unlike the library's Option, which
     * compares held values.
     */
    public static <A> Option<A> some(A value) {
        if (value == null) throw new NullPointerException("some(null)");
        return new Option<A>() {
            public A get() { return value; }
            public boolean isDefined() { return true; }
        };
    }

    @SuppressWarnings("unchecked")
    public static <A> Option<A> none() {
        return (Option<A>) NONE;
    }

    public static <A> Option<A> option(A value) {
        return value == null ? none() : some(value);
    }
}
