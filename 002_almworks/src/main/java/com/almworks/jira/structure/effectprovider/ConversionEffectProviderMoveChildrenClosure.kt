/*
 * Reads the latest forest and moves all children of one row under another row in one Move action.
 * It does nothing when the row has no children.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.forest.ForestSource
import com.almworks.jira.structure.api.forest.action.ForestAction

internal class ConversionEffectProviderMoveChildrenClosure(
  private val forestSource: ForestSource,
  private val rowId: RowId,
  private val newRowId: RowId
): () -> Unit {
  override fun invoke() {
    val latestForest = forestSource.latest.forest
    val children = latestForest.getChildren(rowId)
    // Skipping an empty child list avoids applying a Move action that would change nothing.
    if (!children.isEmpty) {
      forestSource.apply(ForestAction.Move(children, newRowId, 0L, 0L))
    }
  }
}
