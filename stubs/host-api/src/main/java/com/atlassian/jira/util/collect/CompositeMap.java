/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.collect;

import java.util.AbstractMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/** A read-only view of two maps; the first one's values win. */
public class CompositeMap<K, V> extends AbstractMap<K, V> {
    private final Map<K, V> myOne;
    private final Map<K, V> myTwo;

    private CompositeMap(Map<K, V> one, Map<K, V> two) {
        myOne = one;
        myTwo = two;
    }

    public static <K, V> Map<K, V> of(Map<K, V> one, Map<K, V> two) {
        return new CompositeMap<>(one, two);
    }

    @Override
    public V get(Object key) {
        return myOne.containsKey(key) ? myOne.get(key) : myTwo.get(key);
    }

    @Override
    public boolean containsKey(Object key) {
        return myOne.containsKey(key) || myTwo.containsKey(key);
    }

    @Override
    public Set<Entry<K, V>> entrySet() {
        Map<K, V> all = new LinkedHashMap<>(myTwo);
        all.putAll(myOne);
        return java.util.Collections.unmodifiableMap(all).entrySet();
    }
}
