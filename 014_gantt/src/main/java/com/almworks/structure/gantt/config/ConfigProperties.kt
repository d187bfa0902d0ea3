/*
 * Pairs a config id with its base slice params. The factory uses the bean's last slice, and an
 * empty slice list throws.
 */
package com.almworks.structure.gantt.config

class ConfigProperties(val id: Long, val base: SliceParams) {
    companion object Factory {
        fun create(bean: GanttConfigBean): ConfigProperties = ConfigProperties(bean.id, bean.allSlices.last())
    }
}
