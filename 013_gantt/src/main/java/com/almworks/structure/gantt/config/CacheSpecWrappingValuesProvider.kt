/*
 * Adapts RowValues to AttributeValuesProvider. Each requested spec is passed through
 * ForceCacheAttributeLoaderProvider.wrapIfStandard before the delegate is asked for the value.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.RowValues
import com.almworks.structure.gantt.attributes.ForceCacheAttributeLoaderProvider
import com.almworks.structure.gantt.estimate.AttributeValuesProvider

/**
 * Transforms [AttributeSpec] to a "cache" equivalent before calling delegate.
 */
class CacheSpecWrappingValuesProvider(
    private val delegateValues: RowValues
) : AttributeValuesProvider {
    override fun <T : Any> get(row: Long?, attribute: AttributeSpec<T>?): T? {
        // A null row returns null without reaching the delegate.
        if (row == null) return null
        val actualSpec = ForceCacheAttributeLoaderProvider.wrapIfStandard(attribute)
        // Unchecked cast: it treats the wrapped spec's value as the caller's type T.
        return delegateValues.get(row, actualSpec) as T?
    }
}
