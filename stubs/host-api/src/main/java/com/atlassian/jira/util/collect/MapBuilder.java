/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.collect;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Builds maps that keep the order in which entries were added; the built-up maps are unmodifiable. */
public final class MapBuilder<K, V> {
    private final Map<K, V> myMap = new LinkedHashMap<>();

    private MapBuilder() {}

    public static <K, V> MapBuilder<K, V> newBuilder() { return new MapBuilder<>(); }
    public static <K, V> MapBuilder<K, V> newBuilder(Map<? extends K, ? extends V> map) { return new MapBuilder<K, V>().addAll(map); }
    public static <K, V> Map<K, V> build(K k1, V v1, K k2, V v2) { return MapBuilder.<K, V>newBuilder().add(k1, v1).add(k2, v2).toMap(); }
    public static <K, V> Map<K, V> build(K k1, V v1, K k2, V v2, K k3, V v3) { return MapBuilder.<K, V>newBuilder().add(k1, v1).add(k2, v2).add(k3, v3).toMap(); }

    public MapBuilder<K, V> add(K key, V value) { myMap.put(key, value); return this; }
    public MapBuilder<K, V> addAll(Map<? extends K, ? extends V> map) { myMap.putAll(map); return this; }
    public Map<K, V> toMap() { return Collections.unmodifiableMap(new LinkedHashMap<>(myMap)); }
}
