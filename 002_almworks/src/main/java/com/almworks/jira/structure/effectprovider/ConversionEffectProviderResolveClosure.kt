/*
 * Builds a preview row for an item that would be created from the given values. Problems are
 * reported into the supplied error collection.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.item.CreatableItemType
import com.almworks.jira.structure.api.row.StructureRow
import com.atlassian.jira.util.ErrorCollection

internal class ConversionEffectProviderResolveClosure(
  private val itemType: CreatableItemType,
  private val creationValues: Map<String, Any?>
): (ErrorCollection) -> StructureRow? {
  override fun invoke(errors: ErrorCollection): StructureRow? {
    // The result can be null, so callers should check both it and the errors.
    return itemType.createDummyRow(-101L, 0L, creationValues, errors)
  }

}
