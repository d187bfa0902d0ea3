/*
 * Defines a one-argument function type whose subclasses implement la, with Guava's apply
 * forwarding to it, plus factories for constant, identity, equality, membership and composed
 * functions. Instance helpers run la over each element of a collection to filter it, map it into
 * lists, sets, arrays or maps, or search it. Filtering and not() share one truthiness rule: a
 * result is accepted unless it is null, Boolean false, Integer 0 or Long 0L. The map builders skip
 * any element whose key maps to null.
 */
package com.almworks.jira.structure.util;

import com.google.common.base.Function;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public abstract class La<T, R> implements Function<T, R> {
  /**
   * Identity function shared by every self() call; it is raw so that one instance can be returned
   * for any T.
   */
  private static final La SELF = new La() {
    @Override
    public Object la(Object argument) {
      return argument;
    }
  };

  /**
   * Element class that array() uses to create the typed result array; nothing shown here sets it,
   * so array() throws while it is null.
   */
  protected Class<R> rClass;
  protected Class<T> tClass;

  public abstract R la(T t);

  public static <T, R> La<T, R> adapt(final Function<T, R> f) {
    return new La<T, R>() {
      @Override
      public R la(T argument) {
        return f.apply(argument);
      }
    };
  }

  /**
   * Functor that returns a constant for any argument
   */
  public static <T, R> La<T, R> constant(final R result) {
    return new La<T, R>() {
      @Override
      public R la(T argument) {
        return result;
      }
    };
  }

  public static <T> La<T, Boolean> isEqual(final T value) {
    // The null check is done once up front so la never calls equals on a null value; a null value
    // matches only null arguments.
    final boolean isNull = value == null;
    return new La<T, Boolean>() {
      @Override
      public Boolean la(T argument) {
        return isNull ? argument == null : value.equals(argument);
      }
    };
  }

  public static <T> La<T, Boolean> inCollection(final Collection<T> collection) {
    // A null collection yields a function that always answers false instead of failing on each
    // call.
    if (collection == null) return constant(false);
    return new La<T, Boolean>() {
      @Override
      public Boolean la(T argument) {
        return collection.contains(argument);
      }
    };
  }

  public static <A, B, C> La<A, C> compose(final La<B, C> g, final La<A, ? extends B> f) {
    return new La<A, C>() {
      @Override
      public C la(A argument) {
        // f runs first and g receives its result, so compose(g, f).la(x) is g(f(x)).
        return g.la(f.la(argument));
      }
    };
  }

  public static <T> La<T, T> self() {
    return SELF;
  }

  @Override
  public final R apply(T from) {
    return la(from);
  }

  public <A> La<A, R> apply(La<A, ? extends T> f) {
    return compose(this, f);
  }

  /**
   * @return A function that applies <code>g</code> to the result.
   */
  public <A> La<T, A> supply(La<? super R, A> g) {
    // The order is reversed from apply(La): this function runs first, then g.
    return compose(g, this);
  }

  public <D extends T> List<D> filter(Collection<D> collection) {
    ArrayList<D> r = new ArrayList<D>();
    if (collection != null) {
      for (D item : collection) {
        if (accepts(item)) r.add(item);
      }
    }
    return r;
  }

  public boolean accepts(T value) {
    R result = la(value);
    return acceptsResult(result);
  }

  private boolean acceptsResult(R value) {
    // Truthiness test: for example, 0 and false are rejected, while 1, "" and true are accepted; a
    // Short or Double zero is not equal to Integer 0, so it is accepted.
    return value != null && !value.equals(false) && !value.equals(0) && !value.equals(0L);
  }

  public Set<R> hashSet(Collection<? extends T> from) {
    return (Set) addTo(from, new HashSet(from.size()), true);
  }

  public List<R> arrayList(Collection<? extends T> from) {
    return arrayList(from, true);
  }

  public List<R> arrayList(Collection<? extends T> from, boolean acceptFalsy) {
    // When acceptFalsy is true every result is kept, null included; when false, results failing
    // acceptsResult are dropped.
    return (List) addTo(from, new ArrayList(from.size()), acceptFalsy);
  }

  public <C extends Collection<R>> C addTo(Collection<? extends T> from, C to, boolean acceptFalsy) {
    for (T t : from) {
      R r = la(t);
      if (acceptFalsy || acceptsResult(r)) to.add(r);
    }
    return to;
  }

  public R[] array(Collection<? extends T> from) {
    Class<R> cls = rClass;
    if (cls == null)
      throw new UnsupportedOperationException("cannot create array without rClass (" + from + ")");
    R[] r = (R[]) Array.newInstance(cls, from.size());
    int i = 0;
    for (T t : from) {
      // Guards against the collection yielding more elements than its size() reported when the
      // array was allocated.
      if (i >= r.length)
        throw new IllegalStateException("collection changed on the go");
      r[i++] = la(t);
    }
    return r;
  }

  public Map<R, T> mapInto(Collection<? extends T> fromCollection, Map<R, T> toMap) {
    // Keys are this function's results and values are the original elements; a later element with
    // the same key overwrites an earlier one.
    return mapInto(fromCollection, toMap, self());
  }

  /**
   * Collects and maps values from fromCollection into toMap.
   * If value is mapped by this function to null, it will be skipped.
   */
  public <V> Map<R, V> mapInto(Collection<? extends T> fromCollection, Map<R, V> toMap, La<T, V> valueFunction) {
    if (fromCollection != null) {
      for (T value : fromCollection) {
        R key = la(value);
        if (key != null){
          toMap.put(key, valueFunction.la(value));
        }
      }
    }
    return toMap;
  }

  public Map<R, T> hashMap(Collection<? extends T> collection) {
    return hashMap(collection, self());
  }

  /**
   * Converts elements in given collection to keys (by applying this function) and puts
   * the elements into the resulting map.
   * If la(element) returns null, the element is skipped.
   */
  public <V> Map<R, V> hashMap(Collection<? extends T> collection, La<T, V> valueFunction) {
    return mapInto(collection, new HashMap<R, V>(collection.size()), valueFunction);
  }

  public <V> Map<R, V> linkedHashMap(Collection<? extends T> collection, La<T, V> valueFunction) {
    return mapInto(collection, new LinkedHashMap<R, V>(collection.size()), valueFunction);
  }

  public int indexOf(List<? extends T> list, R sample) {
    if (list == null)
      return -1;
    for (int i = 0; i < list.size(); i++) {
      R v = la(list.get(i));
      // A null sample matches only a null result, and a non-null sample is compared with equals;
      // the first matching index is returned, or -1 if none matches.
      if ((sample == null && v == null) || (sample != null && sample.equals(v)))
        return i;
    }
    return -1;
  }

  public <X extends T> X find(Collection<X> collection, R sample) {
    if (collection == null || collection.isEmpty())
      return null;
    for (X value : collection) {
      R r = la(value);
      if (r == null && sample == null)
        return value;
      if (r != null && r.equals(sample))
        return value;
    }
    return null;
  }

  /**
   * Negation goes through accepts, so for example a function that returns 0 becomes one that
   * returns true.
   */
  public La<T, Boolean> not() {
    final La<T, R> positive = this;
    return new La<T, Boolean>() {
      @Override
      public Boolean la(T argument) {
        return !positive.accepts(argument);
      }
    };
  }
}
