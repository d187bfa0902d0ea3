/*
 * Captures a config's id and its base params, taken from the last entry of the bean's slice list,
 * which must not be empty.
 */
package com.almworks.structure.gantt.config

class ConfigProperties(
        val id: Long,
        val base: SliceParams
) {

    companion object Factory {
        fun create(bean: GanttConfigBean) = ConfigProperties(
                id = bean.id,
                base = bean.allSlices.last()
        )
    }
}
