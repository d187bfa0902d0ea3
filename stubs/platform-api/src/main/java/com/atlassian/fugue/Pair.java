/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.fugue;

import java.util.Objects;

/** Two values. */
public final class Pair<A, B> {
    private final A myLeft;
    private final B myRight;

    /**
     * Null halves are kept here, while fugue's Pair refuses them.
     */
    public Pair(A left, B right) {
        myLeft = left;
        myRight = right;
    }

    public static <A, B> Pair<A, B> pair(A left, B right) {
        return new Pair<>(left, right);
    }

    public A left() {
        return myLeft;
    }

    public B right() {
        return myRight;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Pair)) return false;
        Pair<?, ?> p = (Pair<?, ?>) o;
        return Objects.equals(myLeft, p.myLeft) && Objects.equals(myRight, p.myRight);
    }

    @Override
    public int hashCode() {
        return Objects.hash(myLeft, myRight);
    }

    @Override
    public String toString() {
        return "(" + myLeft + ", " + myRight + ")";
    }
}
