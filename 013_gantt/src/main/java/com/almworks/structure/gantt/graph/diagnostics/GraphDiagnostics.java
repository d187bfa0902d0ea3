package com.almworks.structure.gantt.graph.diagnostics;

import com.almworks.jira.structure.api.forest.VersionedForest;
import com.almworks.jira.structure.api.forest.VersionedForestUpdate;
import com.almworks.structure.gantt.RowsInfo;
import com.almworks.structure.gantt.attributes.GanttAttributes;
import com.almworks.structure.gantt.graph.GanttGraph;
import com.almworks.structure.gantt.graph.basic.BasicGraph;
import com.almworks.structure.gantt.graph.basic.BasicGraphUpdate;

import java.util.Map;

/**
 * What a failed scheduling knew, filled in by each stage the error passes (source, builder, scheduler) and written
 * out as JSON ({@code serialize()}) to diagnose the failure. A stage that did not run leaves its fields null.
 */
public class GraphDiagnostics<ConfigBean> {
  /**
   * The forest change and the forest it produced.
   */
  public VersionedForestUpdate forestUpdate;
  public VersionedForest newForest;
  /**
   * The basic graph as last built, and the update made to it.
   */
  public BasicGraph lastBasicGraph;
  public BasicGraphUpdate basicGraphUpdate;
  public RowsInfo rowsInfo;
  public ConfigBean configBean;
  /**
   * Keyed by row id.
   */
  public Map<Long, GanttAttributes> attributes;
  public GanttGraph ganttGraph;
}
