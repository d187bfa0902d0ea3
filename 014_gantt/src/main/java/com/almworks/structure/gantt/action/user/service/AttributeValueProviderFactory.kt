package com.almworks.structure.gantt.action.user.service

import com.almworks.structure.gantt.estimate.AttributeValuesProvider

/**
 * Mind the order: rowId comes before structureId, and the provider may be null.
 */
interface AttributeValueProviderFactory {
  /**
   * creates an attribute provider.
   *
   * @param structureId the id of the structure to perform the extraction of attribute values in
   * @param rowId the row to create the attribute provider for
   */
  fun prepareEstimateAttributeValues(rowId: Long, structureId: Long): AttributeValuesProvider?
}
