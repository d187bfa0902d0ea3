/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.streams.api.common;

import com.google.common.base.Function;

public final class Pairs {
    private Pairs() {
    }

    public static <A, B> Function<Pair<A, B>, A> first() {
        return Pair::first;
    }

    public static <A, B> Function<Pair<A, B>, B> second() {
        return Pair::second;
    }
}
