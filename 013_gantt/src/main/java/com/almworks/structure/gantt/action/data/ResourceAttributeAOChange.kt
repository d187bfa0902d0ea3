/*
 * Models a pending change to one attribute of a resource item as one of three variants that match
 * AOChangeType. Update carries a non-null value, while Discard and Clear report a null value. The
 * factory `of` picks the variant from the type. Each variant's copy(userKey) keeps the field and
 * value but points the change at a string identity of the same item type, built from the user key.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.item.ItemIdentity

sealed class ResourceAttributeAOChange<T>(val type: AOChangeType) : AttributeChange {
  abstract val resourceItemId: ItemIdentity
  abstract val fieldToUpdate: ResourceAttributeFieldToUpdate<T>
  abstract val value: T?

  abstract fun copy(userKey: String): ResourceAttributeAOChange<T>

  companion object {
    @Suppress("UNCHECKED_CAST")
    fun <T> of(type: AOChangeType, resourceItemId: ItemIdentity, field: ResourceAttributeFieldToUpdate<T>, value: T?): ResourceAttributeAOChange<T> =
      when (type) {
        // The `!!` throws if UPDATE arrives with a null value; the DISCARD and CLEAR branches drop
        // any value passed in.
        AOChangeType.UPDATE -> Update(resourceItemId, field, value!!)
        AOChangeType.DISCARD -> Discard(resourceItemId, field)
        AOChangeType.CLEAR -> Clear(resourceItemId, field)
      }
  }

  data class Update<T>(
          override val resourceItemId: ItemIdentity,
          override val fieldToUpdate: ResourceAttributeFieldToUpdate<T>,
          override val value: T) : ResourceAttributeAOChange<T>(type = AOChangeType.UPDATE) {
    /**
     * The named argument resourceItemId picks the data class's generated copy rather than this
     * override, so this does not recurse.
     */
    override fun copy(userKey: String): Update<T> =
      copy(resourceItemId = ItemIdentity.stringId(resourceItemId.itemType, userKey))
  }

  data class Discard<T>(
          override val resourceItemId: ItemIdentity,
          override val fieldToUpdate: ResourceAttributeFieldToUpdate<T>) : ResourceAttributeAOChange<T>(type = AOChangeType.DISCARD) {
    override val value: T?
      get() = null

    override fun copy(userKey: String): Discard<T> =
      copy(resourceItemId = ItemIdentity.stringId(resourceItemId.itemType, userKey))
  }

  data class Clear<T>(
          override val resourceItemId: ItemIdentity,
          override val fieldToUpdate: ResourceAttributeFieldToUpdate<T>) : ResourceAttributeAOChange<T>(type = AOChangeType.CLEAR) {
    override val value: T?
      get() = null

    override fun copy(userKey: String): Clear<T> =
      copy(resourceItemId = ItemIdentity.stringId(resourceItemId.itemType, userKey))
  }
}
