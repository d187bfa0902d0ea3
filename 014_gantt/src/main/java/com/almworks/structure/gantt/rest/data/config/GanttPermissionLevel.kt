/*
 * Levels are ordered by their declaration order, so includes(VIEW) holds for VIEW, EDIT and ADMIN
 * but not for NONE.
 */
package com.almworks.structure.gantt.rest.data.config

import com.atlassian.annotations.PublicApi

@PublicApi
enum class GanttPermissionLevel {
    NONE, VIEW, EDIT, ADMIN;

    fun includes(other: GanttPermissionLevel) = ordinal >= other.ordinal
}
