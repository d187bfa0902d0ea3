/*
 * Flags for clearing individual bar attributes; each constant carries a distinct rank, 0 to 11 in
 * declaration order, through PersistableEnum.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.util.PersistableEnum

enum class ClearAttributeFlag(override val rank: Int) : PersistableEnum {
    CLEAR_START(0),
    CLEAR_FINISH(1),
    CLEAR_MILESTONE_DATE(2),
    CLEAR_ESTIMATE(3),
    CLEAR_FIXED_DURATION(4),
    CLEAR_MAX_UNITS(5),
    CLEAR_LEVELING_DELAY(6),
    CLEAR_LEVELING_PRIORITY(7),
    CLEAR_SPRINT_ID(8),
    CLEAR_RESOURCE_ID(9),
    CLEAR_RAPID_VIEW_ID(10),
    CLEAR_AUTO_SCHEDULING(11)
}
