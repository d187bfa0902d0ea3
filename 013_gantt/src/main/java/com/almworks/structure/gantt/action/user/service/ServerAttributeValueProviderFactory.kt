/*
 * Loads the time-spent attribute for a single row of a structure and returns it wrapped as an
 * AttributeValuesProvider. The forest spec is built unsecured from the structure id, and the
 * time-spent spec is first passed through ForceCacheAttributeLoaderProvider.wrapIfStandard.
 */
package com.almworks.structure.gantt.action.user.service

import com.almworks.integers.LongArray
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.row.MissingRowException
import com.almworks.jira.structure.api.util.LoggingUtils
import com.almworks.structure.gantt.attributes.ForceCacheAttributeLoaderProvider
import com.almworks.structure.gantt.config.CacheSpecWrappingValuesProvider
import com.almworks.structure.gantt.estimate.AttributeValuesProvider
import com.almworks.structure.gantt.log.logger

class ServerAttributeValueProviderFactory(private val attributeService: StructureAttributeService) : AttributeValueProviderFactory {
  private val logger by logger()

  override fun prepareEstimateAttributeValues(rowId: Long, structureId: Long): AttributeValuesProvider? =
    try {
      val rows = LongArray.create(rowId)
      // Only one attribute for one row is requested, so the returned provider carries just that
      // value.
      val attrValues =
        attributeService.getAttributeValues(ForestSpec.structure(structureId).unsecured, rows,
          listOf(ForceCacheAttributeLoaderProvider.wrapIfStandard(CoreAttributeSpecs.TIME_SPENT)))
      CacheSpecWrappingValuesProvider(attrValues)
    } catch (e: MissingRowException) {
      LoggingUtils.warnExceptionIfDebug(logger, "Cannot get row attributes", e)
      // A missing row gives null instead of an exception; other exception types are not caught
      // here.
      null
    }

}
