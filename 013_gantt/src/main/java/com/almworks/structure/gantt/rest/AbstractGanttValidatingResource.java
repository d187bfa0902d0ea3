package com.almworks.structure.gantt.rest;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.structure.gantt.license.GanttLicenseManager;

/**
 * A REST resource of the add-on that checks its input; field errors go under the "params" section.
 */
public abstract class AbstractGanttValidatingResource extends AbstractGanttResource implements GanttValidationSupport {
  /**
   * Adds nothing to the base resource. The checks come from GanttValidationSupport.
   */
  public AbstractGanttValidatingResource(StructurePluginHelper helper, GanttLicenseManager licenseManager) {
    super(helper, licenseManager);
  }
}
