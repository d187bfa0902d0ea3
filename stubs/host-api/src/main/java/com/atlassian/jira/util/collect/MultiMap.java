/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.collect;

import java.util.Collection;
import java.util.Map;

/** A map of keys to collections of values. */
public interface MultiMap<K, V, C extends Collection<V>> extends Map<K, C> {
    /** Adds one value under the key; answers whether the key's collection changed. */
    boolean putSingle(K key, V value);

    /** All values under all keys. */
    java.util.Collection<V> allValues();
}
