/*
 * Builds a Gantt item id resolver for this forest, giving it the item type registry and an index
 * supplier over the forest's own underlying forest, passed as the left side of an Either.
 */
package com.almworks.structure.gantt.identity

import com.almworks.jira.structure.api.item.ItemTypeRegistry
import com.almworks.structure.gantt.forest.GanttForest
import com.almworks.structure.gantt.storage.id.GanttItemIdResolverImpl
import com.almworks.structure.gantt.storage.index.ForestIndexSupplier
import com.atlassian.fugue.Either

fun GanttForest.getIdResolver(itemTypeRegistry: ItemTypeRegistry) =
  GanttItemIdResolverImpl(this, itemTypeRegistry, ForestIndexSupplier(Either.left(this.forest)))
