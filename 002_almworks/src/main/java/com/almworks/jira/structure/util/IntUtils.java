/*
 * Static helpers for lists of ints from the integers library: inverting a permutation,
 * index-mapped list views, joint sorting of parallel arrays, grow-and-update, and parenthesised
 * string formatting with a size-bounded variant.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.AbstractIntList;
import com.almworks.integers.AbstractLongList;
import com.almworks.integers.IntArray;
import com.almworks.integers.IntCollections;
import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntList;
import com.almworks.integers.IntListIterator;
import com.almworks.integers.IntegersUtils;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.WritableIntList;
import com.almworks.integers.func.IntFunction;
import com.almworks.integers.func.IntFunction2;
import com.almworks.integers.func.IntProcedure2;
import com.google.common.collect.Iterators;

import java.util.Iterator;
import java.util.NoSuchElementException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntUtils {
  /**
   * Inverts a permutation of 0..n-1 in place by walking each cycle once and writing at each
   * element the index that pointed to it. Example [1,2,0]: from i=0 it sets p[1]=0, p[2]=1,
   * p[0]=2, giving [2,0,1]. The visited flags stop a cycle from being walked again from one of its
   * later members.
   */
  public static void reversePerm(IntArray p) {
    int n = p.size();
    boolean[] visited = new boolean[n];
    for (int i = 0; i < n; i++) {
      if (!visited[i]) {
        int last = i;
        int j = p.get(i);
        while (true) {
          int next = p.get(j);
          p.set(j, last);
          visited[j] = true;
          if (j == i) {
            break;
          }
          last = j;
          j = next;
        }
      }
    }
  }

  /**
   * Returns a live view whose element k is that.get(indices.get(k)); only sizes are compared here,
   * and the index values themselves are resolved against that on each access.
   */
  public static LongList get(final LongList that, final IntList indices) {
    if (that == null) {
      throw new NullPointerException("that");
    }
    if (indices == null) {
      throw new NullPointerException("indices");
    }
    if (that.size() < indices.size()) {
      throw new IllegalArgumentException(
          "List size " + that.size() + " must not be less than the index list size " + indices.size());
    }
    return new AbstractLongList() {
      public int size() {
        return indices.size();
      }

      @Override
      public long get(int index) throws NoSuchElementException {
        return that.get(indices.get(index));
      }
    };
  }

  /**
   * Int version of the same view: size follows indices and every read goes through that.
   */
  public static IntList get(final IntList that, final IntList indices) {
    if (that == null) {
      throw new NullPointerException("that");
    }
    if (indices == null) {
      throw new NullPointerException("indices");
    }
    if (that.size() < indices.size()) {
      throw new IllegalArgumentException(
          "List size " + that.size() + " must not be less than the index list size " + indices.size());
    }
    return new AbstractIntList() {
      public int size() {
        return indices.size();
      }

      @Override
      public int get(int index) throws NoSuchElementException {
        return that.get(indices.get(index));
      }
    };
  }

  /**
   * Sorts index positions of a1 ascending, breaking ties by a2, and swaps both arrays together so
   * pairs stay aligned. Only the first a1.size() entries of a2 are reordered, and any longer tail
   * stays in place.
   */
  public static void sortByFirstThenBySecond(final IntArray a1, final IntArray a2) {
    if (a1.size() > a2.size()) {
      throw new IllegalArgumentException("First array is longer than the second: " + a1.size() + " > " + a2.size());
    }
    IntegersUtils.quicksort(a1.size(), new IntFunction2() {
      public int invoke(int i, int j) {
        int comp = IntCollections.compare(a1.get(i), a1.get(j));
        if (comp == 0) comp = IntCollections.compare(a2.get(i), a2.get(j));
        return comp;
      }
    }, new IntProcedure2() {
      public void invoke(int i, int j) {
        a1.swap(i, j);
        a2.swap(i, j);
      }
    });
  }

  /**
   * Pads the list with defaultValue up to size idx+1 before applying the function; e.g. size 2 and
   * idx 4 inserts three defaults at the end. Returns the stored result.
   */
  public static int update(WritableIntList list, int idx, int defaultValue, IntFunction update) {
    if (list.size() <= idx) {
      list.insertMultiple(list.size(), defaultValue, idx - list.size() + 1);
    }
    int updated = update.invoke(list.get(idx));
    list.set(idx, updated);
    return updated;
  }

  @NotNull
  public static StringBuilder append(@Nullable StringBuilder sb, @Nullable IntIterable i) {
    if (sb == null) {
      sb = new StringBuilder();
    }
    if (i == null) {
      sb.append("null");
    } else {
      sb.append("(");
      Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(", "));
      for (IntIterator ii : i) {
        sb.append(sep.next()).append(ii.value());
      }
      sb.append(")");
    }
    return sb;
  }

  @NotNull
  public static StringBuilder append(@Nullable StringBuilder sb, @Nullable LongIterable i) {
    if (sb == null) {
      sb = new StringBuilder();
    }
    if (i == null) {
      sb.append("null");
    } else {
      sb.append("(");
      Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(", "));
      for (LongIterator ii : i) {
        sb.append(sep.next()).append(ii.value());
      }
      sb.append(")");
    }
    return sb;
  }

  /**
   * Lists of up to 20 values are written in full; longer ones show only the first and last ten.
   */
  public static String toBoundedString(IntList list) {
    if (list == null) {
      return "null";
    } else {
      int size = list.size();
      int lim = 10;
      if (size > 2 * lim) {
        return toShortString(list, size, lim);
      } else {
        //noinspection ConstantConditions
        return append(null, list).toString();
      }
    }
  }

  /**
   * Produces "[size] (" followed by the first lim values, ", ..., ", the last lim values and ")".
   * The separator sequence is "", then lim-1 times ", ", then the ellipsis, then ", " forever.
   * Example size 25: values 0..9 are read, move(5) skips 10..14, then 15..24 are read.
   */
  private static String toShortString(IntList list, int size, int lim) {
    assert list.size() == size && size > 2 * lim : size + " " + list;
    StringBuilder sb = new StringBuilder("[").append(size).append("] (");
    IntListIterator li = list.iterator();
    Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.limit(Iterators.cycle(", "), lim - 1), Iterators.singletonIterator(", ..., "), Iterators.cycle(", "));
    for (int i = 0; i < lim; i++) {
      sb.append(sep.next()).append(li.nextValue());
    }
    li.move(size - 2 * lim);
    for (int i = 0; i < lim; i++) {
      sb.append(sep.next()).append(li.nextValue());
    }
    return sb.append(")").toString();
  }
}
