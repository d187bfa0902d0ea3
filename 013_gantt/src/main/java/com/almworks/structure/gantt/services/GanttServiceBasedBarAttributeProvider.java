/*
 * Builds an attribute map for a structure by loading its main gantt's chart through GanttService
 * and applying a getter to each visible bar. A missing gantt, a GanttException from the service
 * and an invalid result all surface as StructureRuntimeException. An update that is not full fails
 * Validate instead. The result is a new map that reuses the chart's bar keys and holds only
 * non-null values.
 */
package com.almworks.structure.gantt.services;

import com.almworks.integers.LongObjIterator;
import com.almworks.integers.LongObjMap;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap;
import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.jira.structure.api.pull.DataVersion;
import com.almworks.structure.gantt.GanttBar;
import com.almworks.structure.gantt.services.VersionedGanttBar;
import com.almworks.structure.gantt.gantt.GanttManager;
import com.almworks.structure.gantt.exception.GanttException;

import java.util.function.Function;

import org.apache.commons.lang3.Validate;
import org.jetbrains.annotations.NotNull;

public class GanttServiceBasedBarAttributeProvider implements GanttBarAttributeProvider {
  private final GanttService myGanttService;
  private final GanttManager myGanttManager;

  public GanttServiceBasedBarAttributeProvider(GanttService ganttService, GanttManager ganttManager) {
    myGanttService = ganttService;
    myGanttManager = ganttManager;
  }

  /**
   * Reads the chart of the structure's main gantt, requested from DataVersion.ZERO so the service
   * returns the whole chart, not a delta.
   */
  @Override
  public <T> LongObjMap<T> getAttribute(long structureId, @NotNull Function<GanttBar, T> attrGetter) {
    // Starts as null only so the try block can assign it; any path that skips the assignment
    // throws before the variable is read.
    Result<UpdateWithPermissions> ganttChart = null;
    try {
      // Resolves the main gantt id first, so a structure without a gantt throws before the service
      // is ever called.
      ganttChart = myGanttService.getGanttChart(myGanttManager.getMainGantt(structureId)
        .orElseThrow(() -> new StructureRuntimeException("No gantt for structure: " + structureId)).getId(), DataVersion.ZERO);
    } catch (GanttException e) {
      throw new StructureRuntimeException("Failed to get gantt chart attributes for structure: " + structureId, e);
    }
    if (!ganttChart.isValid()) {
      throw new StructureRuntimeException("Error occurred during chart update calculation: " + ganttChart.getError());
    }
    UpdateWithPermissions updateWithPermissions = ganttChart.getResult();
    VersionedGanttChartUpdate chartUpdate = updateWithPermissions.getUpdate();
    // The cast on the next line depends on this check; Validate.isTrue throws
    // IllegalArgumentException when the update is not full.
    Validate.isTrue(chartUpdate.isFull(), "Chart update for GanttBarAttributeProvider has to be full!");
    VersionedGanttChartUpdate.FullUpdate fullUpdate = (VersionedGanttChartUpdate.FullUpdate) chartUpdate;
    LongObjMap<VersionedGanttBar> bars = fullUpdate.getBars();
    WritableLongObjMap<T> result = new LongObjHppcOpenHashMap<>();
    for (LongObjIterator<VersionedGanttBar> bar : bars) {
      // fold takes one branch per bar variant: a hidden bar yields null, and a visible bar yields
      // whatever attrGetter returns for it.
      T value = bar.right().getBar().fold(hidden -> null, attrGetter::apply);
      // Hidden bars and bars whose getter returns null are left out, so callers must treat a
      // missing key as no value.
      if (value != null) {
        result.add(bar.left(), value);
      }
    }
    return result;
  }
}
