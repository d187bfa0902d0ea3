/*
 * Produces the attribute changes that discard sandboxed edits, either for a bar row chosen by row
 * id or for a resource's settings, limited by the given flags.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.BarSandboxFlag
import com.almworks.structure.gantt.attributes.ResourceSandboxFlag

interface SandboxChangeFactory {
    suspend fun discard(rowId: Long, flags: AttributeFlags<BarSandboxFlag>): List<AttributeChange>
    suspend fun discardResourceSettings(
        resourceItemId: ItemIdentity,
        flags: AttributeFlags<ResourceSandboxFlag>
    ): List<AttributeChange>
}
