/*
 * Serves attribute value columns for one attribute process, backed by a shared value cache or by
 * local storage. At construction the loaders are split into attributes that may be cached and
 * attributes that have a cached state. Columns are built on first request per attribute key and
 * reused afterwards. Attributes without caching keep their values in per-accessor uncached
 * storage, which also serves as the fallback for cached-state columns.
 */
package com.almworks.jira.structure.attribute;

import com.almworks.jira.structure.attribute.process.AttributeProcess;
import com.almworks.jira.structure.attribute.process.AttributeProcessException;
import com.almworks.jira.structure.attribute.process.AttributeProcessExceptionHelper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractCacheAccessor<K, C extends BaseValueCache<K, ?>> implements CacheAccessor<K> {
  private static final Logger logger = LoggerFactory.getLogger(AbstractCacheAccessor.class);

  private final C myCache;
  private final AttributeKeyProvider myKeyProvider;
  private final Set<AttributeKey<?>> myCachedAttributes;
  private final Set<AttributeKey<?>> myWithCachedStateAttributes;
  /**
   * Local storage for attributes whose values are not kept in the shared cache. Entries are
   * created only when getUncachedAttributeValueStorage is called with create set to true.
   */
  private final Map<AttributeKey<?>, AttributeValueStorage<K, ?>> myUncachedResult = new HashMap<>();
  /**
   * Memo of built columns keyed by attribute key; a column is computed once per accessor.
   */
  private final Map<AttributeKey<?>, CachedValueColumn<K, ?>> myValueColumns = new HashMap<>();
  private final AttributeProcess myAttributeProcess;

  public AbstractCacheAccessor(C cache, AttributeProcess attributeProcess, Collection<AttributeLoaderInfo<?>> attributes,
    AttributeKeyProvider keyProvider)
  {
    myCache = cache;
    myKeyProvider = keyProvider;
    myAttributeProcess = attributeProcess;
    myCachedAttributes = attributes.stream().filter(AttributeLoaderInfo::isCachingAllowed)
      .map(keyProvider::getAttributeKey)
      .collect(Collectors.toSet());
    myWithCachedStateAttributes = attributes.stream().filter(AttributeLoaderInfo::hasCachedState)
      .map(keyProvider::getAttributeKey)
      .collect(Collectors.toSet());
  }

  public C cache() {
    return myCache;
  }

  private boolean isCached(AttributeKey<?> attributeKey) {
    return myCachedAttributes.contains(attributeKey);
  }

  private boolean hasCachedState(AttributeKey<?> attributeKey) {
    return myWithCachedStateAttributes.contains(attributeKey);
  }

  /**
   * Reads without creating anything. For non-cached attributes it returns null if no local storage
   * exists yet, or if the storage holds no value for the key.
   */
  @Override
  @Nullable
  public <T> CachedValue<T> unsafeGetCachedValue(AttributeKey<T> attributeKey, K key) {
    CachedValue<T> value = null;

    if (isCached(attributeKey))
      value = myCache.unsafeGetValue(attributeKey, key);
    else {
      AttributeValueStorage<K, T> valueCache = getUncachedAttributeValueStorage(attributeKey, false);
      if (valueCache != null) {
        value = valueCache.getValue(key);
      }
    }
    return value;
  }

  /**
   * The cancellation check runs after the column is obtained, on every call including memo hits. A
   * cancelled process therefore surfaces as an exception here.
   */
  @Override
  @NotNull
  public <T> CachedValueColumn<K, T> getAttributeValueCache(final AttributeLoaderInfo<T> info)
    throws AttributeProcessException
  {
    AttributeKey<T> attrKey = myKeyProvider.getAttributeKey(info);
    @SuppressWarnings("unchecked")
    final CachedValueColumn<K, T> result = (CachedValueColumn<K, T>) AttributeProcessExceptionHelper
      .computeIfAbsent(myValueColumns, attrKey, attributeKey -> {
        if (hasCachedState(attributeKey)) {
          @SuppressWarnings("unchecked")
          CachedAttributeState<K, T> attributeState = (CachedAttributeState<K, T>) myCache.getAttributeState(attributeKey, myAttributeProcess);
          // A null state for an attribute declared as having cached state trips the assertion.
          // With assertions off, it degrades to plain uncached storage after logging an error.
          if (attributeState == null) {
            assert false : attributeKey;
            logger.error("something went wrong with value cache for " + attributeKey + ", using uncached storage");
            return new TraillessCachedValueColumn<>(getUncachedAttributeValueStorage(attributeKey, true));
          } else {
            // The state's column is given a factory for local storage that creates it on demand.
            return attributeState.toValueColumn(key -> getUncachedAttributeValueStorage(key, true));
          }
        } else return new TraillessCachedValueColumn<>(getUncachedAttributeValueStorage(attributeKey, true));
      });
    myAttributeProcess.checkCancelled();
    return result;
  }

  /**
   * With create false, the mapping function returns null, so HashMap records no entry and null is
   * returned.
   */
  private <T> AttributeValueStorage<K, T> getUncachedAttributeValueStorage(AttributeKey<T> attributeKey, boolean create) {
    //noinspection unchecked
    return (AttributeValueStorage<K, T>) myUncachedResult
      .computeIfAbsent(attributeKey, key -> create ? AttributeValueStorage.createUncached() : null);
  }
}
