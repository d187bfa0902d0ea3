package com.almworks.jira.structure.attribute;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values of one attribute by key. A cached storage tells the value cache listener about new
 * values and values used by a newer generation (the cleaner counts them); an uncached one lives as
 * long as one load.
 */
public final class AttributeValueStorage<K, T> {
  /**
   * A concurrent map: values can be read, updated and outdated from several threads at once.
   */
  private final Map<K, CachedValue<T>> myValues = new ConcurrentHashMap<>();
  @Nullable
  private final ValueCacheListener myListener;

  private AttributeValueStorage(@Nullable ValueCacheListener listener) {
    myListener = listener;
  }

  @NotNull
  public static <K, T> AttributeValueStorage<K, T> createCached(@NotNull ValueCacheListener listener) {
    return new AttributeValueStorage<>(listener);
  }

  @NotNull
  public static <K, T> AttributeValueStorage<K, T> createUncached() {
    return new AttributeValueStorage<>(null);
  }

  @Nullable
  public CachedValue<T> getValue(K key) {
    return myValues.get(key);
  }

  @Nullable
  public CachedValue<T> getValueAndMarkUsed(K key, int generation) {
    CachedValue<T> value = myValues.get(key);
    if (value != null) {
      int old = value.markUsed(generation);
      // markUsed gives the previous generation. The listener hears only of a rise: a value used at
      // 3 and now read at 5 gives (3, 5), and a second read at 5 gives nothing.
      if (old < generation && myListener != null) {
        myListener.onCachedValueGenerationChange(old, generation);
      }
    }
    return value;
  }

  @NotNull
  public CachedValue<T> collectValueBeforeLoading(K key, int sequence, int generation) {
    CachedValue<T> value = getValueAndMarkUsed(key, generation);
    // The absent value is not stored; it only carries the sequence and generation into the load.
    return value != null ? value : CachedValue.absent(sequence, generation);
  }

  @NotNull
  public CachedValue<T> updateValue(K key, @NotNull CachedValue<T> value) {
    // compute makes the choice atomic for the key. supersede decides which value is kept, and the
    // listener is told the generation of the kept value.
    CachedValue<T> stored = myValues.compute(key, (k, previous) -> value.supersede(previous));
    if (myListener != null) {
      myListener.onNewCachedValue(stored.getGeneration());
    }
    return stored;
  }

  public void invalidateValue(K key, int version) {
    // Keys with no value stay without one; nothing is added to outdate.
    myValues.computeIfPresent(key, (k, value) -> value.outdate(version));
  }

  public void invalidateValues(Iterable<K> keys, int version) {
    for (K key : keys) {
      invalidateValue(key, version);
    }
  }

  /** Invalidates by row ids: the keys of a row-based storage. */
  @SuppressWarnings("unchecked")
  public void invalidateValues(LongIterable longKeys, int version) {
    for (LongIterator it : longKeys) {
      // The unchecked cast holds only when K is Long.
      invalidateValue((K) Long.valueOf(it.value()), version);
    }
  }

  public void invalidateAll(int version) {
    myValues.replaceAll((k, value) -> value.outdate(version));
  }

  /** Shows each value to the visitor, dropping the ones it says to remove. */
  @SuppressWarnings("unchecked")
  public void visitCachedValues(@NotNull CachedValueVisitor visitor) {
    for (Iterator<CachedValue<T>> it = myValues.values().iterator(); it.hasNext(); ) {
      if (visitor.visit(it.next()) == CachedValueVisitor.Action.REMOVE) {
        // Removing through the values view removes the whole entry from the map. The iteration
        // sees concurrent changes only in part.
        it.remove();
      }
    }
  }

  public int size() {
    return myValues.size();
  }
}
