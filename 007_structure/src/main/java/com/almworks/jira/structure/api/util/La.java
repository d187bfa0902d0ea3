package com.almworks.jira.structure.api.util;

import com.almworks.integers.LongArray;
import com.google.common.base.Function;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Function object -> object.
 * Class is thread-safe if its la() method is implemented in a thread-safe fashion.
 */
public abstract class La<T, R> implements Function<T, R> {
  /**
   * Raw, stateless singletons shared by every caller through self() and constant().
   */
  private static final La SELF = new La() {
    public Object la(Object argument) {
      return argument;
    }
  };
  private static final La TRUE = new La() {
    public Object la(Object argument) {
      return Boolean.TRUE;
    }
  };
  private static final La FALSE = new La() {
    public Object la(Object argument) {
      return Boolean.FALSE;
    }
  };
  /**
   * Needed only by array(); null when the subclass used the no-argument constructor.
   */
  private final Class<R> rClass;

  protected La() {
    rClass = null;
  }

  protected La(Class<R> rClass) {
    this.rClass = rClass;
  }

  public abstract R la(T argument);

  @NotNull
  public static <T, R> La<T, R> adapt(final Function<T, R> f) {
    if (f == null) throw new NullPointerException();
    return new La<T, R>() {
      @Override
      public R la(T argument) {
        return f.apply(argument);
      }
    };
  }

  @NotNull
  public static <T, R> La<T, R> constant(final R result) {
    // Identity check against the boxed constants reuses the shared singletons; any other Boolean
    // instance gets a new function.
    if (result == Boolean.TRUE)
      return TRUE;
    if (result == Boolean.FALSE)
      return FALSE;
    return new La<T, R>() {
      @Override
      public R la(T argument) {
        return result;
      }
    };
  }

  @NotNull
  public static <T> La<T, Boolean> isEqual(@Nullable final T value) {
    final boolean isNull = value == null;
    return new La<T, Boolean>() {
      @Override
      public Boolean la(T argument) {
        // The argument is passed to value.equals, so equality follows the value's own equals.
        return isNull ? argument == null : value.equals(argument);
      }
    };
  }

  @NotNull
  public static <T> La<T, Boolean> inCollection(@Nullable final Collection<T> collection) {
    if (collection == null)
      return constant(false);
    return new La<T, Boolean>() {
      @Override
      public Boolean la(T argument) {
        return collection.contains(argument);
      }
    };
  }

  @NotNull
  public static <T> La<T, Boolean> instanceOf(@Nullable final Class<? extends T> instanceClass) {
    if (instanceClass == null)
      return constant(false);
    return new La<T, Boolean>() {
      @Override
      public Boolean la(T argument) {
        return instanceClass.isInstance(argument);
      }
    };
  }

  @NotNull
  public static <A, B, C> La<A, C> compose(final La<B, C> g, final La<A, ? extends B> f) {
    if (f == null) throw new NullPointerException();
    if (g == null) throw new NullPointerException();
    return new La<A, C>() {
      public C la(A argument) {
        return g.la(f.la(argument));
      }
    };
  }

  @NotNull
  public static <T> La<T, T> self() {
    return SELF;
  }

  /**
   * Compatibility with Guava's 'Function' interface.
   */
  public final R apply(T from) {
    return la(from);
  }

  /**
   * Predicate.evaluate. Equivalent to accepts()
   */
  public boolean evaluate(T input) {
    return accepts(input);
  }

  /**
   * Predicate.test. Equivalent to accepts()
   */
  public boolean test(T input) {
    return accepts(input);
  }

  /**
   * The result of applying this function after 'f'
   */
  @NotNull
  public <A> La<A, R> apply(La<A, ? extends T> f) {
    return compose(this, f);
  }

  /**
   * The result of applying 'g' after this function
   */
  @NotNull
  public <A> La<T, A> supply(La<? super R, A> g) {
    return compose(g, this);
  }

  /**
   * Items of the iterable accepted by this function, as a view read when iterated
   */
  @NotNull
  public <D extends T> Iterable<D> filterIterable(@Nullable Iterable<D> iterable) {
    return iterable == null ? java.util.Collections.<D>emptyList() : Iterables.filter(iterable, this::accepts);
  }

  /**
   * Items of the iterator accepted by this function, read as the result is iterated
   */
  @NotNull
  public <D extends T> Iterator<D> filter(@Nullable Iterator<D> iterator) {
    return iterator == null ? java.util.Collections.<D>emptyIterator() : Iterators.filter(iterator, this::accepts);
  }

  /**
   * Items of the collection accepted by this function
   */
  @NotNull
  public <D extends T> List<D> filter(@Nullable Collection<D> collection) {
    ArrayList<D> r = new ArrayList<D>();
    if (collection != null) {
      for (D item : collection) {
        if (accepts(item))
          r.add(item);
      }
    }
    return r;
  }

  /**
   * Truthiness of the result: null, Boolean.FALSE, Integer 0 and Long 0 are rejected, and
   * everything else is accepted.
   */
  public boolean accepts(T value) {
    return acceptsResult(la(value));
  }

  // null, false, 0 and 0L are treated as falsy
  private boolean acceptsResult(R value) {
    // The boxed types must match, so 0 as a Short or Double, or 0.0, still counts as truthy.
    return value != null && !value.equals(Boolean.FALSE) && !value.equals(0) && !value.equals(0l);
  }

  @NotNull
  public HashSet<R> hashSet(@Nullable Collection<? extends T> from) {
    if (from == null)
      return new HashSet<R>();
    // Falsy results, null among them, are kept, so the set may contain null.
    return addTo(from, new HashSet<R>(from.size()), true);
  }

  /** The results for the elements in their order, duplicates dropped; falsy results are kept. */
  @NotNull
  public LinkedHashSet<R> linkedHashSet(@Nullable Collection<? extends T> from) {
    if (from == null)
      return new LinkedHashSet<R>();
    return addTo(from, new LinkedHashSet<R>(from.size()), true);
  }

  /** The ids that {@code id} gives for the elements, in their order; a null id is left out. */
  @NotNull
  public static <T> LongArray longList(@Nullable Collection<? extends T> from, @NotNull La<? super T, Long> id) {
    LongArray r = new LongArray();
    if (from != null)
      for (T t : from) {
        Long value = id.la(t);
        if (value != null)
          r.add(value);
      }
    return r;
  }

  @NotNull
  public List<R> arrayList(@Nullable Collection<? extends T> from) {
    return arrayList(from, true);
  }

  /**
   * Creates array list containing items transformed from input collection. The {@code acceptFalsy} parameter
   * determines whether falsy values should be included into the resulting list or skipped.
   *
   * @param from        original collection
   * @param acceptFalsy if {@code true}, the falsy results are added to the resulting arrayList.
   *                    Otherwise they're filtered out.
   * @return the list
   */
  @NotNull
  public List<R> arrayList(@Nullable Collection<? extends T> from, boolean acceptFalsy) {
    if (from == null)
      return new ArrayList<R>();
    return addTo(from, new ArrayList<R>(from.size()), acceptFalsy);
  }

  /** The results for the elements the iterator yields, falsy ones included; consumes the iterator. */
  @NotNull
  public List<R> arrayList(@Nullable Iterator<? extends T> from) {
    List<R> r = new ArrayList<R>();
    if (from != null)
      while (from.hasNext())
        r.add(la(from.next()));
    return r;
  }

  @NotNull
  public <C extends Collection<R>> C addTo(@Nullable Collection<? extends T> from, @NotNull C to, boolean acceptFalsy) {
    if (from != null) {
      for (T t : from) {
        R r = la(t);
        if (acceptFalsy || acceptsResult(r))
          to.add(r);
      }
    }
    return to;
  }

  /**
   * This method should only be called if rClass was provided (non-null).
   *
   * @param from source collection
   * @return array of R, containing transformed values
   */
  @NotNull
  /** The results as an array, without the falsy ones (null, false, 0, empty string) unless acceptFalsy. */
  public R[] array(@Nullable Collection<? extends T> from, boolean acceptFalsy) {
    Class<R> cls = rClass;
    if (cls == null)
      throw new UnsupportedOperationException("cannot create array without rClass (" + from + ")");
    List<R> list = arrayList(from, acceptFalsy);
    @SuppressWarnings("unchecked") R[] r = (R[]) Array.newInstance(cls, list.size());
    return list.toArray(r);
  }

  /** Orders arguments by this function's results, in the given order of results. */
  public Comparator<T> comparator(@NotNull final Comparator<? super R> resultOrder) {
    return (a, b) -> resultOrder.compare(la(a), la(b));
  }

  public R[] array(@Nullable Collection<? extends T> from) {
    Class<R> cls = rClass;
    if (cls == null)
      throw new UnsupportedOperationException("cannot create array without rClass (" + from + ")");
    // A null collection gives an empty array, not an exception.
    @SuppressWarnings("unchecked") R[] r = (R[]) Array.newInstance(cls, from == null ? 0 : from.size());
    if (from != null) {
      int i = 0;
      for (T t : from) {
        // Guards against the collection growing after its size was read; shrinking leaves trailing
        // nulls.
        if (i >= r.length)
          throw new IllegalStateException("collection changed on the go");
        r[i++] = la(t);
      }
    }
    return r;
  }

  @NotNull
  public Map<R, T> mapInto(@Nullable Collection<? extends T> fromCollection, @NotNull Map<R, T> toMap) {
    return mapInto(fromCollection, toMap, La.<T>self());
  }

  @NotNull
  public <V> Map<R, V> mapInto(@Nullable Collection<? extends T> fromCollection, @NotNull Map<R, V> toMap, @NotNull La<T, V> valueFunction) {
    if (fromCollection != null) {
      for (T value : fromCollection) {
        R key = la(value);
        if (key != null)
          toMap.put(key, valueFunction.la(value));
      }
    }
    return toMap;
  }

  @NotNull
  public Map<R, T> hashMap(@Nullable Collection<? extends T> collection) {
    return hashMap(collection, La.<T>self());
  }

  @NotNull
  public <V> Map<R, V> hashMap(@Nullable Collection<? extends T> collection, @NotNull La<T, V> valueFunction) {
    HashMap<R, V> set = new HashMap<R, V>(collection == null ? 0 : collection.size());
    return mapInto(collection, set, valueFunction);
  }

  @NotNull
  public <V> Map<R, V> linkedHashMap(@Nullable Collection<? extends T> collection, @NotNull La<T, V> valueFunction) {
    LinkedHashMap<R, V> set = new LinkedHashMap<R, V>(collection == null ? 0 : collection.size());
    return mapInto(collection, set, valueFunction);
  }

  /**
   * -1 is not found, otherwise index.
   */
  public int indexOf(@Nullable List<? extends T> list, R sample) {
    if (list == null)
      return -1;
    for (int i = 0; i < list.size(); i++) {
      R v = la(list.get(i));
      // Null and equal samples match in the same way as in find.
      if (sample == null && v == null || sample != null && sample.equals(v))
        return i;
    }
    return -1;
  }

  @Nullable
  public <X extends T> X find(@Nullable Collection<X> collection, R sample) {
    if (collection != null && !collection.isEmpty()) {
      for (X t : collection) {
        R r = la(t);
        if (r == null && sample == null)
          return t;
        if (r != null && r.equals(sample))
          return t;
      }
    }
    return null;
  }

  @NotNull
  public La<T, Boolean> not() {
    final La<T, R> positive = this;
    return new La<T, Boolean>() {
      public Boolean la(T argument) {
        return !positive.accepts(argument);
      }
    };
  }

  /** The results of the function over the iterator's elements, computed as they are read. */
  @NotNull
  public Iterator<R> transform(@NotNull final Iterator<? extends T> from) {
    return new Iterator<R>() {
      public boolean hasNext() {
        return from.hasNext();
      }

      public R next() {
        return la(from.next());
      }
    };
  }

  /** The results of the function over the elements, computed as they are iterated. */
  @NotNull
  public Iterable<R> iterable(@Nullable final Iterable<? extends T> from) {
    if (from == null) return Collections.emptyList();
    return () -> {
      final Iterator<? extends T> it = from.iterator();
      return new Iterator<R>() {
        public boolean hasNext() {
          return it.hasNext();
        }

        public R next() {
          return la(it.next());
        }
      };
    };
  }

  /**
   * Accepts what both this and the other function accept; the other is not asked when this one refuses.
   */
  @NotNull
  public La<T, Boolean> and(@NotNull final La<? super T, ?> other) {
    final La<T, R> first = this;
    return new La<T, Boolean>() {
      public Boolean la(T argument) {
        return first.accepts(argument) && other.accepts(argument);
      }
    };
  }

  public static <A, B extends Comparable<B>> Comparator<A> comparator(final La<A, B> function) {
    return new LaComparator<A, B>(function);
  }


  public static class LaComparator<A, B extends Comparable<B>> implements Comparator<A> {
    private final La<A, B> myFunction;

    public LaComparator(La<A, B> function) {
      if (function == null)
        throw new IllegalArgumentException("function is null");
      myFunction = function;
    }

    public int compare(A o1, A o2) {
      B b1 = myFunction.apply(o1);
      B b2 = myFunction.apply(o2);
      // Nulls sort before every non-null key, and two nulls compare as equal.
      if (b1 == null)
        return b2 == null ? 0 : -1;
      else if (b2 == null)
        return 1;
      return b1.compareTo(b2);
    }
  }

  private static final La STRING_VALUE = new La() {
    public Object la(Object argument) {
      return argument == null ? null : String.valueOf(argument);
    }
  };
  private static final La NOT_NULL = new La() {
    public Object la(Object argument) {
      return argument != null;
    }
  };

  /** String.valueOf of the argument; null stays null. */
  public static <T> La<T, String> stringValue() {
    return STRING_VALUE;
  }

  public static <T> La<T, Boolean> notNull() {
    return NOT_NULL;
  }

  /** The function's result, or the value given when that result is null. */
  public static <T, R> La<T, R> notNull(@NotNull final La<T, R> la, final R valueIfNull) {
    return new La<T, R>() {
      public R la(T argument) {
        R result = la.la(argument);
        return result == null ? valueIfNull : result;
      }
    };
  }

  public static <T> La<T, Boolean> constantFalse() {
    return FALSE;
  }

  public static <T> La<T, Boolean> constantTrue() {
    return TRUE;
  }

  /** Looks the argument up in the map; values not of the given class give null. */
  public static <K, V> La<K, V> fromMap(@NotNull final Map<K, ?> map, @NotNull final Class<V> valueClass) {
    return new La<K, V>() {
      public V la(K argument) {
        Object v = map.get(argument);
        return valueClass.isInstance(v) ? valueClass.cast(v) : null;
      }
    };
  }

  /** Casts the argument to the class, or gives null if it is not an instance. */
  public static <T, R> La<T, R> cast(@NotNull final Class<R> rClass) {
    return new La<T, R>() {
      public R la(T argument) {
        return rClass.isInstance(argument) ? rClass.cast(argument) : null;
      }
    };
  }

  /** True if the function gives a true value for any element. */
  public boolean any(@Nullable Collection<? extends T> collection) {
    if (collection == null) return false;
    for (T t : collection) {
      if (accepts(t)) return true;
    }
    return false;
  }

  /** Caches results by argument (nulls included); thread-safe. */
  public La<T, R> memoize() {
    final La<T, R> f = this;
    final Map<Object, Object> cache = new ConcurrentHashMap<Object, Object>();
    final Object nullKey = new Object();
    return new La<T, R>() {
      @SuppressWarnings("unchecked")
      public R la(T argument) {
        Object key = argument == null ? nullKey : argument;
        Object r = cache.get(key);
        if (r == null) {
          R value = f.la(argument);
          cache.put(key, value == null ? nullKey : value);
          return value;
        }
        return r == nullKey ? null : (R) r;
      }
    };
  }
}
