/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util.collect;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Supplier;

/** Makers of multi-maps. */
public final class MultiMaps {
    private MultiMaps() {
    }

    public static <K, V> MultiMap<K, V, List<V>> createListMultiMap() {
        return new Impl<>(ArrayList::new);
    }

    public static <K, V> MultiMap<K, V, Set<V>> createSetMultiMap() {
        return new Impl<>(HashSet::new);
    }

    private static class Impl<K, V, C extends Collection<V>> extends HashMap<K, C> implements MultiMap<K, V, C> {
        private final Supplier<C> myFactory;

        Impl(Supplier<C> factory) {
            myFactory = factory;
        }

        public boolean putSingle(K key, V value) {
            return computeIfAbsent(key, k -> myFactory.get()).add(value);
        }

        public Collection<V> allValues() {
            List<V> all = new ArrayList<>();
            for (C values : values()) all.addAll(values);
            return all;
        }
    }
}
