/*
 * Wraps primitive long and int iterators from the integers library as sequential Java streams, and
 * collects a long stream back into a hash set. The iterable overloads look up a size only when the
 * collection is a sized one, and otherwise pass -1, which the iterator overloads read as unknown.
 * Values are pulled from the iterator lazily, one per tryAdvance call. The iterator is therefore
 * consumed only when a terminal operation runs, and it should not be read elsewhere while the
 * stream is in use.
 */
package com.almworks.jira.structure.util;

import com.almworks.integers.AbstractWritableLongSet;
import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntSizedIterable;
import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongOpenHashSet;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongSet;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.IntConsumer;
import java.util.function.LongConsumer;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.StreamSupport;

public class IntegerStreams {
  public static LongStream asStream(LongIterable collection) {
    int size = collection instanceof LongSizedIterable ? ((LongSizedIterable) collection).size() : -1;
    return asStream(collection.iterator(), size);
  }

  public static LongStream asStream(final LongIterator ii) {
    return asStream(ii, -1);
  }

  public static LongStream asStream(final LongIterator ii, int size) {
    // With no known size the estimate is Long.MAX_VALUE and SIZED is left off, so the stream
    // reports no exact count; a size of 0 yields an empty SIZED stream.
    long est = size >= 0 ? size : Long.MAX_VALUE;
    int additionalCharacteristics = Spliterator.ORDERED | Spliterator.NONNULL;
    if (size >= 0)
      additionalCharacteristics |= Spliterator.SIZED;
    return StreamSupport.longStream(new Spliterators.AbstractLongSpliterator(est, additionalCharacteristics) {
      @Override
      public boolean tryAdvance(LongConsumer action) {
        if (!ii.hasNext())
          return false;
        action.accept(ii.nextValue());
        return true;
      }
    }, false);
  }

  public static IntStream asStream(IntIterable collection) {
    int size = collection instanceof IntSizedIterable ? ((IntSizedIterable) collection).size() : -1;
    return asStream(collection.iterator(), size);
  }

  public static IntStream asStream(final IntIterator ii) {
    return asStream(ii, -1);
  }

  public static IntStream asStream(final IntIterator ii, int size) {
    // Same rules as the long version: a negative size means unknown and leaves the stream unsized.
    long est = size >= 0 ? size : Long.MAX_VALUE;
    int additionalCharacteristics = Spliterator.ORDERED | Spliterator.NONNULL;
    if (size >= 0)
      additionalCharacteristics |= Spliterator.SIZED;
    return StreamSupport.intStream(new Spliterators.AbstractIntSpliterator(est, additionalCharacteristics) {
      @Override
      public boolean tryAdvance(IntConsumer action) {
        if (!ii.hasNext())
          return false;
        action.accept(ii.nextValue());
        return true;
      }
    }, false);
  }

  public static WritableLongSet collectSet(LongStream stream) {
    // Adding into the set drops duplicate values; the addAll combiner merges partial sets only
    // when the stream runs in parallel.
    return stream.collect(LongOpenHashSet::new, AbstractWritableLongSet::add, LongOpenHashSet::addAll);
  }
}
