/*
 * Tells whether Gantt is installed and, when available, its version.
 */
package com.almworks.structure.confluence.macro.rest;

import org.jetbrains.annotations.Nullable;

public class GanttPingResponse {
  public Boolean ganttInstalled;

  @Nullable
  public String ganttVersion;
}
