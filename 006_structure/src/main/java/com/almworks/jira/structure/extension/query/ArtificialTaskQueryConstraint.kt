/*
 * Narrows an item query to artificial-task items by giving the inherited type constraint this type
 * key.
 */
package com.almworks.jira.structure.extension.query

internal class ArtificialTaskQueryConstraint(itemQueryConstraint: ItemQueryConstraint) :
  ItemTypeQueryConstraint(itemQueryConstraint) {
  override fun getItemType(): String = "com.almworks.jira.structure:type-artificial"
}
