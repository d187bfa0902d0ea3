/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.fugue;

public abstract class Either<L, R> {
    public abstract boolean isLeft();
    public abstract L getLeft();
    public abstract R getRight();
    public boolean isRight() { return !isLeft(); }
    public LeftProjection left() { return new LeftProjection(); }
    public RightProjection right() { return new RightProjection(); }
    public final class LeftProjection { public L get() { return getLeft(); } }
    public final class RightProjection {
        public R get() { return getRight(); }
        /** The function's either of the right value, or this left one. */
        @SuppressWarnings("unchecked")
        public <X> Either<L, X> flatMap(com.google.common.base.Function<? super R, Either<L, X>> f) {
            return isLeft() ? (Either<L, X>) Either.this : f.apply(getRight());
        }
    }
    public static <L, R> Either<L, R> left(L value) { return of(value, null, true); }
    public static <L, R> Either<L, R> right(R value) { return of(null, value, false); }
    private static <L, R> Either<L, R> of(L l, R r, boolean left) {
        return new Either<L, R>() {
            public boolean isLeft() { return left; }
            public L getLeft() { if (!left) throw new java.util.NoSuchElementException(); return l; }
            public R getRight() { if (left) throw new java.util.NoSuchElementException(); return r; }
        };
    }
}
