/*
 * Holds structures, zoom levels, timeline modes, year-start options, a version string and a map of
 * feature flags, copied from the remote settings response.
 */
package com.almworks.structure.confluence.macro.rest.data;

import com.almworks.structure.confluence.macro.CommonSettings;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class GanttRestSettings extends CommonSettings {
  public List<RestEntity> structures;
  public List<RestEntity> zoomLevels;
  public List<RestEntity> timelineModes;
  public List<RestEntity> yearStartOptions;
  public @Nullable String ganttVersion;
  public @Nullable Map<String, Boolean> darkFeatures;
}
