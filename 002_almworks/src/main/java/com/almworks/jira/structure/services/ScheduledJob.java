/*
 * Contract for a periodic job: the last run time decides whether it should run now.
 */
package com.almworks.jira.structure.services;

public interface ScheduledJob {
  boolean shouldRun(long lastRunTime);

  void run() throws Exception;
}
