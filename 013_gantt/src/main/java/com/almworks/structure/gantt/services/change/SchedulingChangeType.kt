/*
 * Names the kind of edit a SchedulingChange carries in its type.
 */
package com.almworks.structure.gantt.services.change

enum class SchedulingChangeType {
    MANUAL_BY_DRAG, ESTIMATE, DURATION, MOVE, SCHEDULING_MODE_SWITCH, CONFLICT, CLEAR_FIELDS
}
