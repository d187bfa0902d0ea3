package com.almworks.structure.gantt.scheduling

/**
 * What the user chose to do about a scheduling conflict of a bar.
 */
enum class ConflictChangeAction {
    IGNORE,
    UNIGNORE,
    /**
     * Needs a start, finish or milestone time in the change, or respectLink fails.
     */
    RESPECT_LINK,
    AUTO_SCHEDULE,
    INCREASE_DURATION,
    REDUCE_ESTIMATE
}
