/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.fugue;

public final class Eithers {
    private Eithers() {
    }

    /** The right value, or the left one thrown. */
    public static <X extends Exception, A> A getOrThrow(Either<X, A> either) throws X {
        if (either.isLeft()) throw either.getLeft();
        return either.getRight();
    }
}
