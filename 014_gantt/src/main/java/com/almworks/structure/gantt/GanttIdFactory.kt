/*
 * Contract for building ItemIdentity values for Gantt entities from numeric or string ids. It also
 * converts link types and resources between ItemIdentity and string form.
 */
package com.almworks.structure.gantt

import com.almworks.jira.structure.api.item.ItemIdentity
import com.atlassian.annotations.PublicSpi

@PublicSpi
interface GanttIdFactory {
    val issueItemType: String

    val sprintItemType: String

    val projectItemType: String

    fun gantt(ganttId: Long): ItemIdentity

    fun config(configId: Long): ItemIdentity

    fun configSlices(ganttId: Long): ItemIdentity

    fun ganttAttributes(ganttId: Long): ItemIdentity

    fun sprint(sprintId: Long): ItemIdentity

    fun resource(id: String): ItemIdentity

    fun parseLinkType(linkId: String): ItemIdentity

    fun serializeLinkType(id: ItemIdentity): String

    fun serializeResource(id: ItemIdentity): String
}
