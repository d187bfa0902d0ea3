package com.almworks.structure.gantt.estimate

/**
 * Where an estimate provider reads estimates: the host's time tracking, a custom field, or both
 * (the provider that picks one of the two by the estimation settings).
 */
enum class EstimateType {
    /**
     * The factory picks COMBINED only when both time tracking and custom estimates are on.
     */
    TIME_TRACKING,
    CUSTOM_FIELD,
    COMBINED
}
