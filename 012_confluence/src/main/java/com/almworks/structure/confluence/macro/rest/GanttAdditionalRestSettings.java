/*
 * Gantt options parsed from the remote additionalsettings response: baseline and sandbox lists,
 * entries for no baseline, original schedule and no sandbox, and the error inherited from
 * CommonSettings.
 */
package com.almworks.structure.confluence.macro.rest;

import com.almworks.structure.confluence.macro.CommonSettings;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class GanttAdditionalRestSettings extends CommonSettings {

  @XmlElement
  public RestEntity noBaselineOption;

  @XmlElement
  public RestEntity originalScheduleOption;

  @XmlElement
  public List<RestEntity> baselines;

  @XmlElement
  public RestEntity noSandboxOption;

  @XmlElement
  public List<RestEntity> sandboxes;

}
