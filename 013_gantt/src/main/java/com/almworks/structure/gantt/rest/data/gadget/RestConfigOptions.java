/*
 * Carries the configuration options returned to a gadget: the list of selectable structures,
 * whether weeks follow ISO numbering, and a map of feature flags by name.
 */
package com.almworks.structure.gantt.rest.data.gadget;

import java.util.List;
import java.util.Map;

@SuppressWarnings("unused")
public class RestConfigOptions {
  public final List<RestStructureOption> structures;
  public final boolean useISOWeek;
  public final Map<String, Boolean> ganttFeatures;

  public RestConfigOptions(List<RestStructureOption> structures, boolean useISOWeek, Map<String, Boolean> ganttFeatures) {
    this.structures = structures;
    this.useISOWeek = useISOWeek;
    this.ganttFeatures = ganttFeatures;
  }
}
