/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.fugue;

public interface Option<T> {
    T get();
    boolean isDefined();
    default boolean isEmpty() { return !isDefined(); }
    default T getOrNull() { return isDefined() ? get() : null; }
    default T getOrElse(T other) { return isDefined() ? get() : other; }
    default T getOrElse(com.google.common.base.Supplier<? extends T> supplier) { return isDefined() ? get() : supplier.get(); }
    @SuppressWarnings("unchecked")
    default Option<T> orElse(com.google.common.base.Supplier<? extends Option<? extends T>> orElse) { return isDefined() ? this : (Option<T>) orElse.get(); }
    default <B> Option<B> map(java.util.function.Function<? super T, ? extends B> f) { return isDefined() ? option(f.apply(get())) : none(); }
    @SuppressWarnings("unchecked")
    default <B> Option<B> flatMap(java.util.function.Function<? super T, ? extends Option<? extends B>> f) { return isDefined() ? (Option<B>) f.apply(get()) : none(); }
    static <T> Option<T> none() { return new Option<T>() { public T get() { throw new java.util.NoSuchElementException(); } public boolean isDefined() { return false; } }; }
    /**
     * Options here compare by identity, unlike fugue, where equal values make equal options.
     */
    static <T> Option<T> some(T value) { return new Option<T>() { public T get() { return value; } public boolean isDefined() { return true; } }; }
    static <T> Option<T> option(T value) { return value == null ? none() : some(value); }
}
