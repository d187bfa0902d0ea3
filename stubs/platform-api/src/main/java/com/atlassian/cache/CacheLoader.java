/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.cache;

import javax.annotation.Nonnull;

public interface CacheLoader<K, V> {
    @Nonnull
    V load(@Nonnull K key);
}
