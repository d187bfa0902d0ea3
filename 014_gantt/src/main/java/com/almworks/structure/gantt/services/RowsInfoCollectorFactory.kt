package com.almworks.structure.gantt.services

import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.forest.GanttForestProvider
import com.almworks.structure.gantt.settings.GanttFeatures

/**
 * Makes a [RowsInfoCollector] for each caller: a collector keeps the reason of its last full result,
 * and watches the features' changes since its own last look, so it is not shared. Unless told otherwise,
 * a collector asks [configHelper] whether a gantt's sprint changes redraw all its rows.
 */
class RowsInfoCollectorFactory(
    private val forestProvider: GanttForestProvider,
    private val features: GanttFeatures,
    private val idFactory: GanttIdFactory,
    private val configHelper: ConfigHelper
) {
    /**
     * Java callers get a no-argument create() that uses this factory's configHelper. Each call
     * makes a fresh feature watcher, so collectors never share change tracking.
     */
    @JvmOverloads
    fun create(configHelper: ConfigHelper = this.configHelper): RowsInfoCollector =
        RowsInfoCollector(forestProvider, features.createFeatureWatcher(), idFactory, configHelper)
}
