package com.almworks.structure.gantt.lifecycle;

import com.almworks.structure.commons.lifecycle.PluginLifecycleController;
import com.atlassian.plugin.PluginAccessor;

/**
 * Ties the plugin lifecycle to the plugin key passed to the parent controller.
 */
public class GanttLifecycle extends PluginLifecycleController {

  public GanttLifecycle(PluginAccessor pluginAccessor) {
    super(pluginAccessor, "com.almworks.structure.gantt");
  }


}
