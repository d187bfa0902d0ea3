/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.cache;

public interface Cache<K, V> {
    V get(K key);

    void removeAll();
    boolean containsKey(K key);
    void remove(K key);
    java.util.Collection<K> getKeys();
}
