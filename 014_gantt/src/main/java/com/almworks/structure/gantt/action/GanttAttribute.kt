/*
 * Lists the bar attributes a gantt change can target, each with a key fragment.
 */
package com.almworks.structure.gantt.action

enum class GanttAttribute(val i18nKey: String) {
    START("start"),
    FINISH("finish"),
    /**
     * The key fragment is deadline, not milestone.
     */
    MILESTONE("deadline"),
    FIXED_DURATION("fixed-duration"),
    ESTIMATE("estimate"),
    LEVELING_PRIORITY("levelingPriority"),
    MAX_CAPACITY("maxCapacity"),
    RESOURCE("resource")
}
