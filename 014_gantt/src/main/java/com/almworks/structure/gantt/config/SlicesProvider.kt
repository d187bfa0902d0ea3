/*
 * Looks up the config for a gantt by id. Declared as an operator so callers can write
 * provider[ganttId]; it can throw GanttException.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.exception.GanttException
import com.atlassian.annotations.PublicSpi

@PublicSpi
interface SlicesProvider<ConfigBean : GanttConfigBean> {
    @Throws(GanttException::class)
    operator fun get(ganttId: Long): Config<ConfigBean>
}
