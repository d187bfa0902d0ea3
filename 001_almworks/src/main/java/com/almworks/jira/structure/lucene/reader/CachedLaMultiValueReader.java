/*
 * Converts index strings for a multi-value field through a memoized copy of the given La, so a
 * string that repeats is converted only once.
 */
package com.almworks.jira.structure.lucene.reader;

import com.almworks.jira.structure.api.util.La;

import org.jetbrains.annotations.NotNull;

/**
 * @see CachedLaSingleValueReader
 */
public class CachedLaMultiValueReader<T> extends LaMultiValueReader<T> {
  @NotNull
  private final La<String, T> myCache;

  public CachedLaMultiValueReader(@NotNull String indexFieldName, @NotNull La<String, T> la) {
    super(indexFieldName, la);
    myCache = la.memoize();
  }

  final protected T convert(String value) {
    return myCache.la(value);
  }
}
