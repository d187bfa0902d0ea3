package com.almworks.structure.gantt.lifecycle;

import com.almworks.structure.commons.lifecycle.PluginLifecycleController;
import com.almworks.structure.gantt.calendar.AOWorkCalendarManager;
import com.atlassian.plugin.PluginAccessor;

/**
 * Ties the plugin lifecycle to the plugin key passed to the parent controller.
 */
public class GanttLifecycle extends PluginLifecycleController {
  private final AOWorkCalendarManager myWorkCalendarManager;

  public GanttLifecycle(PluginAccessor pluginAccessor, AOWorkCalendarManager workCalendarManager) {
    super(pluginAccessor, "com.almworks.structure.gantt");
    myWorkCalendarManager = workCalendarManager;
  }

  /** Once the components run (the default planning-increment list among them): the standard calendar and the default configuration. */
  @Override
  protected void afterComponentsStart() {
    myWorkCalendarManager.initializeCalendarsAndDefaultConfig();
  }
}
