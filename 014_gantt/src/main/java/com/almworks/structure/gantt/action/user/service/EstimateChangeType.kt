/*
 * Names three kinds of estimate change: custom field, time tracking, or both.
 */
package com.almworks.structure.gantt.action.user.service

internal enum class EstimateChangeType {
    CUSTOM_FIELD,
    TIME_TRACKING,
    BOTH
}
