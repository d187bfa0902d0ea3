/*
 * Names the resource settings that can be flagged as sandboxed, each with the fixed rank
 * PersistableEnum asks for.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.util.PersistableEnum

enum class ResourceSandboxFlag(override val rank: Int): PersistableEnum {
    ZONE_ID_SANDBOXED(0),
    WORK_CALENDAR_ID_SANDBOXED(1),
    CAPACITY_SANDBOXED(2),
    AVAILABILITY_SANDBOXED(3);
}
