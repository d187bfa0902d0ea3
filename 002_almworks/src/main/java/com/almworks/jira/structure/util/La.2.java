package com.almworks.jira.structure.util;

import com.google.common.base.Function;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Function wrapper with collection helpers; rClass must be set by a subclass for array() to work.
 */
public abstract class La<T, R> implements Function<T, R> {
  protected Class<R> rClass;
  protected Class<T> tClass;

  public abstract R la(T k);

  public static <T, R> La<T, R> adapt(final Function<T, R> f) {
    return new La<T, R>() {
      @Override
      public R la(T argument) {
        return f.apply(argument);
      }
    };
  }

  public static <T, R> La<T, R> constant(final R result) {
    return new La<T, R>() {
      @Override
      public R la(T argument) {
        return result;
      }
    };
  }

  public static <T> La<T, Boolean> isEqual(final T value) {
    final boolean isNull = value == null;
    return new La<T, Boolean>() {
      @Override
      public Boolean la(T argument) {
        // The null check is done once here, so a null value matches only null arguments.
        return isNull ? argument == null : value.equals(argument);
      }
    };
  }

  public static <A, B, C> La<A, C> compose(final La<B, C> g, final La<A, B> f) {
    return new La<A, C>() {
      @Override
      public C la(A argument) {
        return g.la(f.la(argument));
      }
    };
  }

  public final R apply(T from) {
    return la(from);
  }

  public <A> La<A, R> apply(La<A, T> f) {
    return compose(this, f);
  }

  public <A> La<T, A> supply(La<R, A> g) {
    return compose(g, this);
  }

  public <D extends T> List<D> filter(Collection<D> collection) {
    ArrayList<D> r = new ArrayList<D>();
    if (collection != null)
      for (D item : collection) {
        if (accepts(item))
          r.add(item);
      }
    return r;
  }

  public boolean accepts(T value) {
    return acceptsResult(la(value));
  }

  // null, false and zero results count as rejected
  private boolean acceptsResult(R value) {
    // Both int 0 and long 0 are rejected because boxed Integer and Long are never equal to each
    // other.
    return value != null && !value.equals(false) && !value.equals(0) && !value.equals(0l);
  }

  public Set<R> hashSet(Collection<? extends T> from) {
    // Falsy results are kept, including a single null in the set; addTo is used for filtering.
    return addTo(from, new HashSet<R>(from.size()), true);
  }

  public List<R> arrayList(Collection<? extends T> from) {
    return arrayList(from, true);
  }

  /**
   * With acceptFalsy false, null, false and zero results are dropped from the list.
   */
  public List<R> arrayList(Collection<? extends T> from, boolean acceptFalsy) {
    return addTo(from, new ArrayList<R>(from.size()), acceptFalsy);
  }

  public <C extends Collection<R>> C addTo(Collection<? extends T> from, C to, boolean acceptFalsy) {
    for (T t : from) {
      R r = la(t);
      if (acceptFalsy || acceptsResult(r))
        to.add(r);
    }
    return to;
  }

  public R[] array(Collection<? extends T> from) {
    if (rClass == null)
      throw new UnsupportedOperationException("cannot create array without rClass (" + from + ")");
    R[] r = (R[])Array.newInstance(rClass, from.size());
    int i = 0;
    for (T t : from) {
      // Guards against the collection growing after its size was used to allocate the array.
      if (i >= r.length)
        throw new IllegalStateException("collection changed on the go");
      r[i++] = la(t);
    }
    return r;
  }

  public Map<R, T> mapInto(Collection<? extends T> fromCollection, Map<R, T> toMap) {
    if (fromCollection != null) {
      for (T value : fromCollection) {
        R key = la(value);
        // Items mapping to null are skipped; later items with an equal key overwrite earlier ones.
        if (key != null)
          toMap.put(key, value);
      }
    }
    return toMap;
  }

  public Map<R, T> hashMap(Collection<? extends T> collection) {
    return mapInto(collection, new HashMap<R, T>(collection.size()));
  }

  public int indexOf(List<? extends T> list, R sample) {
    if (list == null)
      return -1;
    for (int i = 0; i < list.size(); i++) {
      R v = la(list.get(i));
      // Null sample matches a null result, so a null-mapping element can be found.
      if (sample == null && v == null || sample != null && sample.equals(v))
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
      else if (r != null && r.equals(sample))
        return value;
    }
    return null;
  }

  public La<T, Boolean> not() {
    final La<T, R> positive = this;
    return new La<T, Boolean>() {
      @Override
      public Boolean la(T argument) {
        // Uses accepts(), so null and zero results count as false and the negation is true for
        // them.
        return !positive.accepts(argument);
      }
    };
  }
}
