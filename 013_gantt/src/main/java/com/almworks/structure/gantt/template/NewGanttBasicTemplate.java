package com.almworks.structure.gantt.template;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.template.NewStructureTemplate;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.structure.gantt.calendar.AOWorkCalendarManager;
import com.almworks.structure.gantt.config.GanttConfigDefaults;
import com.almworks.structure.gantt.config.JiraGanttServiceProviderManager;
import com.almworks.structure.gantt.license.GanttLicenseManager;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Optional;

/**
 * Common base of the Gantt structure templates: the services both templates use to create the
 * structure's view, work calendar and Gantt configuration.
 */
public abstract class NewGanttBasicTemplate implements NewStructureTemplate {
  protected final StructurePluginHelper myPluginHelper;
  protected final StructureViewManager myViewManager;
  protected final AOWorkCalendarManager myWorkCalendarManager;
  protected final JiraGanttServiceProviderManager myConfigManager;
  protected final GanttLicenseManager myLicenseManager;
  protected boolean myOpenWithResources;

  protected NewGanttBasicTemplate(StructurePluginHelper pluginHelper, StructureViewManager viewManager,
    AOWorkCalendarManager workCalendarManager, JiraGanttServiceProviderManager configManager, GanttLicenseManager licenseManager)
  {
    myPluginHelper = pluginHelper;
    myViewManager = viewManager;
    myWorkCalendarManager = workCalendarManager;
    myConfigManager = configManager;
    myLicenseManager = licenseManager;
  }

  protected Optional<CustomField> getStoryPointsField() {
    // Guessed from the custom fields on each call. The result is empty when no field matches, so
    // callers must handle absence.
    return GanttConfigDefaults.guessStoryPointsField(myPluginHelper.getCustomFieldManager());
  }
}
