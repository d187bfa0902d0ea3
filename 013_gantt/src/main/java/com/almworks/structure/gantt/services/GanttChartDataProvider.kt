package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.config.GanttConfigBean
import java.util.Optional

/**
 * Gives the latest calculated chart of one gantt as data (graphs, configuration, attributes, bars,
 * allocation, assignments).
 */
interface GanttChartDataProvider<ConfigBean : GanttConfigBean> {
    /**
     * The latest chart's data; empty when there is none. With [tryInitialize] a chart not yet
     * calculated is calculated first.
     */
    @Throws(InterruptedException::class)
    fun getLatest(tryInitialize: Boolean): Optional<GanttChartData<ConfigBean>>
}
