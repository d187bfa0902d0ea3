package com.almworks.structure.gantt.services;

import com.almworks.integers.LongLongMap;
import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.WritableLongLongMap;
import com.almworks.integers.wrappers.LongLongHppcOpenHashMap;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.structure.gantt.GanttBar;
import com.almworks.structure.gantt.services.VersionedGanttBar;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.exception.GanttException;

import org.apache.commons.lang3.Validate;

public class GanttServiceBasedBarsWorkProvider implements BarsWorkProvider {
  private final GanttService myGanttService;
  private final GanttManager myGanttManager;

  public GanttServiceBasedBarsWorkProvider(GanttService ganttService, GanttManager ganttManager) {
    myGanttService = ganttService;
    myGanttManager = ganttManager;
  }

  @Override
  public LongLongMap getBarWorkAttributes(long rootId) {
    Result<UpdateWithPermissions> chart;
    try {
      // The structure's main gantt is read. DataVersion.ZERO asks for the chart from scratch, so the
      // service is expected to return a full update rather than a delta.
      chart = myGanttService.getGanttChart(myGanttManager.getMainGantt(rootId)
        .orElseThrow(() -> new StructureRuntimeException("No gantt for structure: " + rootId)).getId(), DataVersion.ZERO);
    } catch (GanttException e) {
      throw new StructureRuntimeException("Failed to get gantt chart attributes for structure: " + rootId, e);
    }
    if (!chart.isValid()) {
      throw new StructureRuntimeException("Error occurred during chart update calculation: " + chart.getError());
    }

    UpdateWithPermissions updateWithPermissions = chart.getResult();
    VersionedGanttChartUpdate update = updateWithPermissions.getUpdate();
    // The cast below relies on this check; a delta update would not carry every bar.
    Validate.isTrue(update.isFull(), "Chart update for BarsWorkProvider has to be full!");
    VersionedGanttChartUpdate.FullUpdate fullUpdate = (VersionedGanttChartUpdate.FullUpdate) update;
    LongObjMap<VersionedGanttBar> bars = fullUpdate.getBars();
    // Keys are the visible bars' row ids and values are their estimates; hidden bars carry no
    // estimate and are left out, so an empty chart gives an empty map.
    WritableLongLongMap barWorkAttributes = new LongLongHppcOpenHashMap();
    for (LongObjIterator<VersionedGanttBar> iterator = bars.iterator(); iterator.hasNext(); ) {
      LongObjIterator<VersionedGanttBar> next = iterator.next();
      GanttBar bar = next.right().getBarOrNull();
      if (bar != null) barWorkAttributes.add(next.left(), bar.getEstimate());
    }
    return barWorkAttributes;
  }
}
