/*
 * Flags for bar attributes that can be sandboxed; each constant carries a distinct rank, 0 to 10
 * in declaration order, through PersistableEnum.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.util.PersistableEnum

enum class BarSandboxFlag(override val rank: Int) : PersistableEnum {
    LEVELING_PRIORITY_SANDBOXED(0),
    SPRINT_SANDBOXED(1),
    RESOURCE_SANDBOXED(2),
    FIXED_DURATION_SANDBOXED(3),
    AUTO_SCHEDULED_SANDBOXED(4),
    ESTIMATE_SANDBOXED(5),
    MAX_UNITS_SANDBOXED(6),
    START_SANDBOXED(7),
    FINISH_SANDBOXED(8),
    MILESTONE_SANDBOXED(9),
    LEVELING_DELAY_SANDBOXED(10)
}
