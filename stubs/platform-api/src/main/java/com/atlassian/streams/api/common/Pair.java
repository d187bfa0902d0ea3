/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api.common;

import java.util.Objects;

public final class Pair<A, B> {
    private final A myFirst;
    private final B mySecond;

    private Pair(A first, B second) {
        myFirst = first;
        mySecond = second;
    }

    public static <A, B> Pair<A, B> pair(A first, B second) {
        return new Pair<>(first, second);
    }

    public A first() { return myFirst; }
    public B second() { return mySecond; }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(myFirst, ((Pair<?, ?>) o).myFirst) && Objects.equals(mySecond, ((Pair<?, ?>) o).mySecond);
    }

    @Override
    public int hashCode() { return Objects.hash(myFirst, mySecond); }
}
