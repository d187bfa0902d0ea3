/*
 * Describes one structure that can be chosen, with its display name and id plus the id of that
 * structure's main Gantt.
 */
package com.almworks.structure.gantt.rest.data.gadget;

@SuppressWarnings("WeakerAccess")
public class RestStructureOption {
  public final String structureName;
  public final long structureId;
  public final long mainGanttId;

  public RestStructureOption(String structureName, long structureId, long mainGanttId) {
    this.structureName = structureName;
    this.structureId = structureId;
    this.mainGanttId = mainGanttId;
  }
}
