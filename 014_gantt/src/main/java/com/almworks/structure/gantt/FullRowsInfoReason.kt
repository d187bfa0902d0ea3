/*
 * Names why a rows info is full, each case carrying a readable description. All cases are
 * singletons except SprintChanged, which also records the sprint item.
 */
package com.almworks.structure.gantt

import com.almworks.jira.structure.api.item.ItemIdentity

sealed class FullRowsInfoReason(val description: String) {
    object NoState : FullRowsInfoReason("No previous chart state")
    object FullItemUpdate : FullRowsInfoReason("Full Item Update")
    object FullForestUpdate : FullRowsInfoReason("Full Forest Update")
    object FullAttributesUpdate : FullRowsInfoReason("Full Attribute Update")
    object GanttChanged : FullRowsInfoReason("Gantt Changed")
    object MainGanttChanged : FullRowsInfoReason("Main Gantt Changed")
    object ConfigChanged : FullRowsInfoReason("Config Changed")
    /**
     * A plain class rather than a data class, so two instances for the same item are not equal;
     * the item's text is fixed into the description when the instance is built.
     */
    class SprintChanged(val itemId: ItemIdentity) : FullRowsInfoReason("Sprint Changed: $itemId")
    object FeaturesChanged : FullRowsInfoReason("Gantt Features Changed")
}
