package com.almworks.structure.gantt.services

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.attributes.GanttAttributes
import com.almworks.structure.gantt.config.GanttConfigBean
import com.almworks.structure.gantt.graph.GanttGraph
import com.almworks.structure.gantt.graph.basic.BasicGraph
import com.almworks.structure.gantt.resources.ResourceAllocation
import com.almworks.structure.gantt.storage.id.GanttId

/**
 * One consistent snapshot of a calculated chart: its scheduling graph and the basic graph it came from, the
 * configuration, the rows' attributes, the bars, the resources' allocation and the rows' resource assignments.
 */
class GanttChartData<ConfigBean : GanttConfigBean>(
    val ganttGraph: GanttGraph,
    val basicGraph: BasicGraph,
    val configBean: ConfigBean,
    val attributes: Map<Long, GanttAttributes>,
    val allocation: Map<ItemIdentity, ResourceAllocation>,
    val bars: Collection<GanttBar>,
    val resourceAssignments: Map<GanttId, Map<ItemIdentity, Int>>
)
