/*
 * Decorates a VersionedRowValues so that the attribute spec in each value or trail lookup is first
 * passed through ForceCacheAttributeLoaderProvider.wrapIfStandard, while forest and items versions
 * come straight from the delegate.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeTrail
import com.almworks.jira.structure.api.attribute.VersionedRowValues
import com.almworks.jira.structure.api.pull.DataVersion
import com.almworks.structure.gantt.attributes.ForceCacheAttributeLoaderProvider

class CacheSpecWrappingVersionRowValues(private val delegateValues: VersionedRowValues) : VersionedRowValues {
  override fun <T : Any> get(row: Long?, attribute: AttributeSpec<T>?): T? {
    // Unlike getTrail, a null spec here is still handed on to the delegate.
    val actualSpec = ForceCacheAttributeLoaderProvider.wrapIfStandard(attribute)
    return delegateValues.get(row, actualSpec)
  }

  override fun getTrail(attribute: AttributeSpec<*>): AttributeTrail {
    val spec = ForceCacheAttributeLoaderProvider.wrapIfStandard(attribute)
    // A null result from wrapIfStandard yields AttributeTrail.EMPTY, and the delegate is not
    // asked.
    return if (spec != null) delegateValues.getTrail(spec) else AttributeTrail.EMPTY
  }

  override fun getForestVersion(): DataVersion = delegateValues.forestVersion

  override fun getItemsVersion(): DataVersion = delegateValues.itemsVersion

}
