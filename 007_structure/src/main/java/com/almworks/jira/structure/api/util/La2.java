package com.almworks.jira.structure.api.util;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;

/**
 * Function of two arguments, the two-argument partner of {@link La}.
 */
public abstract class La2<A, B, R> implements BiFunction<A, B, R> {
  public abstract R la(A a, B b);

  /**
   * Lets any La2 be passed where a BiFunction is expected. Subclasses implement only la.
   */
  public final R apply(A a, B b) {
    return la(a, b);
  }

  /** The function of the second argument with the first one fixed. */
  @NotNull
  public La<B, R> la(final A a) {
    // For example, f.la(x) returns g such that g.la(y) equals f.la(x, y).
    return new La<B, R>() {
      public R la(B b) {
        return La2.this.la(a, b);
      }
    };
  }

  /** A function that ignores its first argument and applies f to the second. */
  @NotNull
  public static <B, R> Bind2<B, R> bind2(@NotNull La<? super B, ? extends R> f) {
    // Bind2 and Const2 put off the choice of the ignored argument types until create() and f(),
    // where the types are inferred at the call.
    return new Bind2<>(f);
  }

  /** A function that ignores both arguments and gives the value. */
  @NotNull
  public static <R> Const2<R> const2(R value) {
    return new Const2<>(value);
  }

  public static final class Bind2<B, R> {
    @NotNull
    private final La<? super B, ? extends R> myFunction;

    private Bind2(@NotNull La<? super B, ? extends R> function) {
      myFunction = function;
    }

    @NotNull
    public <A> La2<A, B, R> create() {
      return new La2<A, B, R>() {
        public R la(A a, B b) {
          return myFunction.la(b);
        }
      };
    }
  }

  public static final class Const2<R> {
    private final R myValue;

    private Const2(R value) {
      myValue = value;
    }

    @NotNull
    public <A, B> La2<A, B, R> f() {
      return new La2<A, B, R>() {
        public R la(A a, B b) {
          // The same value instance is returned on every call.
          return myValue;
        }
      };
    }
  }
}
