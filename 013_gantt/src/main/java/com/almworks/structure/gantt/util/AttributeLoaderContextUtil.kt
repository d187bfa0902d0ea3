/*
 * Caches computed values per key in a map kept on the attribute context.
 */
package com.almworks.structure.gantt.util

import com.almworks.jira.structure.api.attribute.loader.ItemAttributeContext

fun <K, V> ItemAttributeContext.getCachedOrCompute(cacheName: String, key: K, compute: () -> V): V {
    @Suppress("UNCHECKED_CAST")
    var cache: MutableMap<K, V>? = this.getObject(cacheName) as MutableMap<K, V>?
    if (cache == null) {
        cache = mutableMapOf()
        this.putObject(cacheName, cache)
    }
    return (cache as MutableMap).getOrPut(key) { compute() }
}
