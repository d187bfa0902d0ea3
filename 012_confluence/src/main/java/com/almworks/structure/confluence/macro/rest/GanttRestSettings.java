/*
 * Gantt macro settings parsed from the remote settings response: lists of structures, zoom levels,
 * timeline modes and year-start options, an optional version and optional feature flags.
 */
package com.almworks.structure.confluence.macro.rest;

import com.almworks.structure.confluence.macro.CommonSettings;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GanttRestSettings extends CommonSettings {
  public List<RestEntity> structures;
  public List<RestEntity> zoomLevels;
  public List<RestEntity> timelineModes;
  public List<RestEntity> yearStartOptions;

  @Nullable
  public String ganttVersion;

  @Nullable
  public Map<String, Boolean> darkFeatures;
}
