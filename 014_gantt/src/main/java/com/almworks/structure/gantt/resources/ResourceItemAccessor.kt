package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.item.ItemIdentity

/** This is the key of the [ItemType] representing resources. */
const val GANTT_RESOURCE_ITEM_KEY = "com.almworks.structure.gantt:type-resource"

/**
 * @return [GanttResource] if [itemId] identifies a resource, null otherwise
 */
fun accessGanttResource(itemId: ItemIdentity): GanttResource? = if (itemId.itemType == GANTT_RESOURCE_ITEM_KEY && itemId.isStringId)
    /**
     * Both checks are needed: the type key marks resource items, and only string-form identities
     * carry the encoded resource to parse.
     */
    GanttResource.fromEncoded(itemId.stringId!!)
else null
