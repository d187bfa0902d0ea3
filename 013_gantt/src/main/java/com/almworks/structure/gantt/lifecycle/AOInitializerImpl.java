/*
 * Plugs the Gantt plugin's Active Objects readiness probe into the shared initializer base, which
 * is given the plugin key.
 */
package com.almworks.structure.gantt.lifecycle;

import com.almworks.structure.commons.lifecycle.AOInitializerImplBase;
import com.almworks.structure.gantt.config.GanttConfigAO;
import com.atlassian.activeobjects.external.ActiveObjects;

public class AOInitializerImpl extends AOInitializerImplBase {
  private final ActiveObjects myActiveObjects;

  public AOInitializerImpl(ActiveObjects activeObjects) {
    super("com.almworks.structure.gantt");
    myActiveObjects = activeObjects;
  }

  // Checks AO availability by counting the config entities
  protected void checkInitialized() {
    // The count is discarded; only whether the query succeeds or throws matters.
    myActiveObjects.count(GanttConfigAO.class);
  }
}
