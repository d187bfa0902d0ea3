/*
 * Maps Gantt entities to Structure item identities on the server. Gantt, config, config slices and
 * gantt attributes use long ids under their own type strings. Resources and baselines use encoded
 * string ids. Link types and resources are converted to and from strings.
 */
package com.almworks.structure.gantt

import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.util.encodeBaselineId
import com.almworks.structure.gantt.util.encodeResourceId

object ServerGanttIdFactory : GanttIdFactory {
    override val issueItemType = "com.almworks.jira.structure:type-issue"
    override val sprintItemType = "com.almworks.jira.structure:type-sprint"
    override val projectItemType = "com.almworks.jira.structure:type-project"

    override fun gantt(ganttId: Long): ItemIdentity =
        ItemIdentity.longId("com.almworks.structure.gantt:gantt", ganttId)

    override fun config(configId: Long): ItemIdentity =
        ItemIdentity.longId("com.almworks.structure.gantt:config", configId)

    /**
     * Keyed by the gantt id, not a config id, so it shares its number with gantt() but differs
     * from it by item type.
     */
    override fun configSlices(ganttId: Long): ItemIdentity =
        ItemIdentity.longId("com.almworks.structure.gantt:config-slices", ganttId)

    override fun ganttAttributes(ganttId: Long): ItemIdentity =
        ItemIdentity.longId("com.almworks.structure.gantt:gantt-attributes", ganttId)
    override fun sprint(sprintId: Long): ItemIdentity =
        CoreIdentities.sprint(sprintId)
    // 190 is the maximum length of an item's string id
    override fun resource(id: String): ItemIdentity =
        ItemIdentity.stringId("com.almworks.structure.gantt:type-resource", encodeResourceId(id, 190))

    /**
     * The link id must be a decimal long, because toLong throws NumberFormatException otherwise;
     * serializeLinkType turns such an identity back into its number.
     */
    override fun parseLinkType(linkId: String): ItemIdentity =
        ItemIdentity.longId("com.almworks.jira.structure:link-type", linkId.toLong())
    override fun serializeLinkType(id: ItemIdentity): String =
        id.longId.toString()
    /**
     * Unlike link types, this writes the whole identity text rather than just its id.
     */
    override fun serializeResource(id: ItemIdentity): String =
        id.toString()
    /**
     * Both ids are packed into a single string id, so one baseline number under two gantts gives
     * two distinct identities.
     */
    fun baseline(baselineId: Long, ganttId: Long): ItemIdentity =
        ItemIdentity.stringId("com.almworks.structure.gantt:baseline", encodeBaselineId(baselineId, ganttId))
    fun baselineName(name: String): ItemIdentity =
        ItemIdentity.stringId("com.almworks.structure.gantt:baseline-name", name)
}
