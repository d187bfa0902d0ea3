package com.almworks.structure.commons.platform.bulkload;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;

/**
 * Allows preloading some values in bulk.
 * <p>
 * This interface can be implemented by object that provide bulk loading before performing Cache.Loader.load()
 * on multiple values.
 */
public interface BulkLoading<K> {
    /**
     * Notify this object that we are about to load values for the given keys with a high probability.
     * <p>
     * The benefit of notification is that this cache object may perform more efficient bulk load of multiple keys
     * instead of loading them one-by-one.
     * <p>
     * Provided keys may be a superset of needed keys, in which case some additional values may be loaded and cached.
     * Provided keys may be a subset of needed keys, in which case remaining keys will be loaded normally.
     *
     * @param keys collection of keys that we are likely to call {@link com.almworks.structure.commons.platform.Cache#get(Object)}
     *             for, immediately after this method completes.
     */
    void preload(@NotNull Collection<K> keys);
}
