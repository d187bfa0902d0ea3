/*
 * Contract for reading a gantt's resource attributes by item identity and for applying a list of
 * attribute changes to one resource.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity

interface ResourceAttributeProvider {
  fun load(ganttId: Long, resourceItemIds: Collection<ItemIdentity>): Map<ItemIdentity, ResourceAttributes>
  /**
   * Takes and returns lists of the same change type; the shown code does not define how the
   * returned list relates to the input.
   */
  fun updateOrCreate(ganttId: Long, resourceItemId: ItemIdentity, changes: List<ResourceAttributeChange>): List<ResourceAttributeChange>
}
