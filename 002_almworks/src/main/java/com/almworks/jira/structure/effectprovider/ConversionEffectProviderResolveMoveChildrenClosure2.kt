/*
 * Reverse of the move-children step: moves the children of the new row back under afterRowId. The
 * new row id comes from the addNewRow step, which must already hold a result.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.util.Response

internal class ConversionEffectProviderResolveMoveChildrenClosure2(
  private val provider: ConversionEffectProvider,
  private val addNewRow: ConversionEffectProvider.ActionStep<RowId>,
  private val afterRowId: RowId,
  private val forestSource: ForestSource
): (Unit) -> Response<*> {
  override fun invoke(it: Unit): Response<*> {
    return provider.moveChildren(addNewRow.result!!, afterRowId, forestSource)
  }
}
