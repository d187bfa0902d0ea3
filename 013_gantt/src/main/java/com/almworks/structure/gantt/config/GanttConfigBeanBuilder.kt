/*
 * Collects name, description, params and slices through chainable setters. Build then wraps them
 * in a DbConfigDataDto and returns its normalized form for the given permissions. Any field that
 * was never set stays null.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.config.db.DbConfigDataDto
import com.almworks.structure.gantt.config.db.DbSliceParamsDto

class GanttConfigBeanBuilder {
    var name: String? = null
        private set
    var description: String? = null
        private set
    var params: Map<String, Any>? = null
        private set
    /**
     * The setter stores the caller's list itself, not a copy, so later changes to it are seen by
     * build.
     */
    var slices: MutableList<DbSliceParamsDto>? = null
        private set

    fun setName(value: String): GanttConfigBeanBuilder {
        name = value
        return this
    }

    fun setDescription(value: String): GanttConfigBeanBuilder {
        description = value
        return this
    }

    fun setParams(value: Map<String, Any>): GanttConfigBeanBuilder {
        params = value
        return this
    }

    fun setSlices(value: MutableList<DbSliceParamsDto>): GanttConfigBeanBuilder {
        slices = value
        return this
    }

    /**
     * Each call builds a new DTO from the current fields, so build can be called again after more
     * setter calls.
     */
    fun build(permissions: ServerGanttPermissions): GanttConfigDto {
        return DbConfigDataDto(
            name = name,
            description = description,
            params = params,
            slices = slices
        ).normalized(0, permissions)
    }
}
