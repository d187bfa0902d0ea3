/*
 * Sets up the Gantt job manager with one named thread pool for resource leveling, sized by the
 * dark-features setting, and logs that size at startup. The pool map is built in a static method
 * because it has to be passed to the superclass constructor before the instance exists.
 */
package com.almworks.structure.gantt.job;

import com.almworks.structure.commons.job.PooledStructureJobManager;
import com.almworks.structure.gantt.settings.GanttDarkFeatures;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GanttPooledJobManager extends PooledStructureJobManager {
  private static final Logger logger = LoggerFactory.getLogger(GanttPooledJobManager.class);

  public GanttPooledJobManager(JiraAuthenticationContext authenticationContext, GanttDarkFeatures ganttDarkFeatures) {
    // Passes the pool map, a manager name and the authentication context to the shared pooled
    // manager.
    super(getThreadPoolsConfiguration(ganttDarkFeatures), "Structure-Gantt-Jobs", authenticationContext);
    logger.info("Resource Leveling thread pool size: " + ganttDarkFeatures.getLevelingThreadPoolSize() + " threads.");
  }

  private static Map<String, ThreadPoolConfiguration> getThreadPoolsConfiguration(GanttDarkFeatures ganttDarkFeatures) {
    // A single entry whose map key and pool name are both "Gantt-ResourceLeveling".
    return ImmutableMap.of(
      "Gantt-ResourceLeveling",
        new ThreadPoolConfiguration(ganttDarkFeatures.getLevelingThreadPoolSize(), "Gantt-ResourceLeveling")
    );
  }
}
