package com.almworks.jira.structure.lucene.reader;

import com.almworks.jira.structure.api.util.La;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Memoizes the conversion of index strings, which pays off when the underlying lucene reader
 * returns the same strings multiple times.
 * @param <T> the type of values in this helper
 */
public class CachedLaSingleValueReader<T> extends LaSingleValueReader<T> {
  /**
   * Field initializers run after the superclass constructor, so this wraps whatever myLa that
   * constructor set, including one from newLa().
   */
  @NotNull
  private final La<String, T> myCache = myLa.memoize();

  public CachedLaSingleValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la) {
    super(indexFieldName, la);
  }

  public CachedLaSingleValueReader(@NotNull String indexFieldName) {
    super(indexFieldName);
  }

  public CachedLaSingleValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la, @Nullable T nullValue) {
    super(indexFieldName, la, nullValue);
  }

  public CachedLaSingleValueReader(@NotNull String indexFieldName, @Nullable T nullValue) {
    super(indexFieldName, nullValue);
  }

  /**
   * Final so that every conversion goes through the cache.
   */
  final protected T convert(String value) {
    return myCache.la(value);
  }
}
