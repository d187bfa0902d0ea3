/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.lang;

import java.util.Objects;

public final class Pair<F, S> {
    private final F myFirst;
    private final S mySecond;
    private Pair(F first, S second) { myFirst = first; mySecond = second; }
    /** Both values must be non-null. */
    public static <F, S> Pair<F, S> of(F first, S second) {
        return new Pair<>(Objects.requireNonNull(first), Objects.requireNonNull(second));
    }
    /** Either value may be null. */
    public static <F, S> Pair<F, S> nicePairOf(F first, S second) { return new Pair<>(first, second); }
    public F first() { return myFirst; }
    public S second() { return mySecond; }
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(myFirst, ((Pair<?, ?>) o).myFirst) && Objects.equals(mySecond, ((Pair<?, ?>) o).mySecond);
    }
    public int hashCode() { return Objects.hash(myFirst, mySecond); }
    public String toString() { return "Pair[" + myFirst + ", " + mySecond + "]"; }
}
