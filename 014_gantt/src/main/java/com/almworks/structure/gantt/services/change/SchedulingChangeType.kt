/*
 * Lists the kinds of scheduling change; only SET_FIELDS and CLEAR_FIELDS get their own inverse
 * logic in SchedulingChange.
 */
package com.almworks.structure.gantt.services.change

import com.atlassian.annotations.PublicApi

@PublicApi
enum class SchedulingChangeType {
    MANUAL_BY_DRAG,
    ESTIMATE,
    DURATION,
    MOVE,
    SCHEDULING_MODE_SWITCH,
    CONFLICT,
    SET_FIELDS,
    CLEAR_FIELDS,
}
