/*
 * Holds option lists and single options for baselines and sandboxes, filled from the remote
 * additional-settings response by GanttMacroResource.
 */
package com.almworks.structure.confluence.macro.rest.data;

import com.almworks.structure.confluence.macro.CommonSettings;

import java.util.List;

public class GanttAdditionalRestSettings extends CommonSettings {
  public RestEntity noBaselineOption;
  public RestEntity originalScheduleOption;
  public List<RestEntity> baselines;
  public RestEntity noSandboxOption;
  public List<RestEntity> sandboxes;
}
