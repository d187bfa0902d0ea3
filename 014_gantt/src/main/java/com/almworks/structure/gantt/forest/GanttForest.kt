/*
 * Joins an item forest, a forest adaptor and an identity provider built from that forest and the
 * id factory into one object, using delegation. Callers therefore get forest, adaptor and identity
 * queries from a single value. Row lookup by item identity goes to the function passed in.
 */
package com.almworks.structure.gantt.forest

import com.almworks.integers.LongIterator
import com.almworks.jira.structure.api.forest.item.ItemForest
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.row.ItemAccessMode
import com.almworks.jira.structure.api.row.StructureRow
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.assembly.ForestAdaptor
import com.almworks.structure.gantt.identity.ItemForestIdentityProvider
import com.almworks.structure.gantt.identity.ItemIdentityProvider
import com.atlassian.annotations.PublicApi

@PublicApi
class GanttForest(
  private val itemForest: ItemForest,
  forestAdaptor : ForestAdaptor,
  idFactory : GanttIdFactory,
  private val rowFinder : (ItemIdentity) -> LongIterator
) : ItemForest by itemForest, ForestAdaptor by forestAdaptor, ItemIdentityProvider by ItemForestIdentityProvider(itemForest, idFactory) {
  /**
   * Returns whatever iterator the constructor's function yields for this identity, with no caching
   * or checks here.
   */
  fun findRows(id: ItemIdentity) : LongIterator {
    return rowFinder(id)
  }

  /** The rows are the item forest's: its two getRow overloads are defaults of the interface, which delegation does not forward. */
  override fun getRow(rowId: Long): StructureRow = itemForest.getRow(rowId)

  override fun getRow(rowId: Long, accessMode: ItemAccessMode): StructureRow = itemForest.getRow(rowId, accessMode)
}
