package com.almworks.jira.structure.job;

import com.almworks.structure.commons.job.PooledStructureJobManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.google.common.collect.ImmutableMap;

import java.util.Map;

/**
 * The main plug-in's job manager: the queue of jobs, and a pool for each kind of job that callers name ("user",
 * "system", "generator", "attribute", "effector", sized from the dark-feature settings; "indexing", the structure
 * manager's index updates, one thread so that they apply in the order of the forest changes).
 */
public class StructurePooledJobManager extends PooledStructureJobManager {
  public StructurePooledJobManager(JiraAuthenticationContext authenticationContext) {
    super(getThreadPoolsConfiguration(), "Structure-Jobs", authenticationContext);
  }

  /**
   * The keys are the pool names callers pass, such as "system" in ScheduledJobManagerImpl.
   * Renaming one breaks those callers.
   */
  private static Map<String, ThreadPoolConfiguration> getThreadPoolsConfiguration() {
    return ImmutableMap.of(
      "user", new ThreadPoolConfiguration(getMaxThreads("structure.jobManager.userThreads"), "User"),
      "system", new ThreadPoolConfiguration(getMaxThreads("structure.jobManager.systemThreads"), "System"),
      "generator", new ThreadPoolConfiguration(getMaxThreads("structure.jobManager.generatorThreads"), "Generator"),
      "attribute", new ThreadPoolConfiguration(getMaxThreads("structure.jobManager.attributeThreads"), "Attribute"),
      "effector", new ThreadPoolConfiguration(getMaxThreads("structure.jobManager.effectorThreads"), "Effector"),
      "indexing", new ThreadPoolConfiguration(1, "Indexing")
    );
  }
}
