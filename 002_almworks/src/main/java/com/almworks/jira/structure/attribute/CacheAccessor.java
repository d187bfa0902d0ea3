package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.attribute.process.AttributeProcessException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Interface that allows extracting caches for data access and composition.
 * For internal details see {@link BaseValueCache}.
 * @param <K> coordinate key for input data, eg. {@code ItemIdentity} or {@code Long}
 */
public interface CacheAccessor<K> {
  /**
   * Retrieves cached value for given attribute and given coordinate, or {@code null} if there is none.
   */
  @Nullable
  <T> CachedValue<T> unsafeGetCachedValue(AttributeKey<T> key, K itemKey);

  /**
   * Extracts cached values for a given loaderInfo, so that you can use it in your calculations.
   * @throws AttributeProcessException if the process was cancelled
   */
  @NotNull
  <T> CachedValueColumn<K, T> getAttributeValueCache(AttributeLoaderInfo<T> dependencyInfo) throws AttributeProcessException;
}
