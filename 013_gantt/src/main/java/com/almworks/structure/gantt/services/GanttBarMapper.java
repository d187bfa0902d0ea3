package com.almworks.structure.gantt.services;

import com.almworks.integers.LongObjMap;
import org.jetbrains.annotations.NotNull;

/**
 * Maps the visible bars of a full chart, by row, through a callback: the chart of a gantt, or of
 * a structure's main gantt.
 */
public interface GanttBarMapper {
  <T> LongObjMap<T> mapBarsByStructure(long structureId, @NotNull GanttBarMapperCallback<T> mapFunction);

  <T> LongObjMap<T> mapBarsByGantt(long ganttId, @NotNull GanttBarMapperCallback<T> mapFunction);
}
