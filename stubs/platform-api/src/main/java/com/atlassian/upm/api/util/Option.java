/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.upm.api.util;

public abstract class Option<T> implements Iterable<T> {
    public abstract T get();
    public abstract boolean isDefined();
    public T getOrNull() { return isDefined() ? get() : null; }
    public T getOrElse(T other) { return isDefined() ? get() : other; }
    public java.util.Iterator<T> iterator() { return isDefined() ? java.util.Collections.singletonList(get()).iterator() : java.util.Collections.<T>emptyIterator(); }
    public static <T> Option<T> none() { return some0(null, false); }
    public static <T> Option<T> some(T value) { return some0(value, true); }
    public static <T> Option<T> option(T value) { return some0(value, value != null); }
    private static <T> Option<T> some0(T value, boolean defined) {
        return new Option<T>() {
            public T get() { if (!defined) throw new java.util.NoSuchElementException(); return value; }
            public boolean isDefined() { return defined; }
        };
    }
}
