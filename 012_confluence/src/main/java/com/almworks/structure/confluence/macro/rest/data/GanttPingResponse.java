package com.almworks.structure.confluence.macro.rest.data;

import org.jetbrains.annotations.Nullable;

/**
 * Ping response containing Gantt availability information and metadata.
 */
public class GanttPingResponse {
  /** Whether Gantt is installed. */
  public Boolean ganttInstalled;
  /**
   * Null when no version is reported.
   */
  public @Nullable String ganttVersion;
}
