/*
 * Restricts an item query to planning-task items by returning their fixed item type key.
 */
package com.almworks.jira.structure.extension.query

internal class PlanningTaskQueryConstraint(itemQueryConstraint: ItemQueryConstraint) :
  ItemTypeQueryConstraint(itemQueryConstraint) {
  override fun getItemType(): String = "com.almworks.jira.structure:type-planning-task"
}
