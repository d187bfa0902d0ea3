package com.almworks.jira.structure.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.job.ScheduledJob;
import com.almworks.jira.structure.api.job.ScheduledJobManager;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.atomic.AtomicInteger;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scheduled jobs of the started plug-in (the structure manager's history clean-up, statistics, licence checks):
 * a job runs when its time has come and its run time is kept in the property table; a job not due runs only when
 * forced; a failing schedule check keeps the job from running.
 */
class ScheduledJobManagerTest {
  @TempDir
  Path home;

  @Test
  void dueJobsRunOnceAndTheirRunTimeIsKept() throws Exception {
    System.setProperty("almworks.scheduledJobs.dev.checkInterval", "50");
    Launcher.Config config = new Launcher.Config();
    config.port = 0;
    config.seed = Paths.get("src/test/resources/seed.json");
    config.home = home;
    config.plugins.add(Paths.get("target/classes"));
    Launcher launcher = Launcher.start(config);
    try {
      LoadedPlugin plugin = launcher.plugins().getPlugin("com.almworks.jira.structure");
      StructureLifecycle lifecycle = plugin.component(StructureLifecycle.class);
      for (int i = 0; i < 200 && !lifecycle.isPluginRunning(); i++) Thread.sleep(50);
      ScheduledJobManager jobs = plugin.component(ScheduledJobManager.class);

      AtomicInteger due = new AtomicInteger();
      jobs.addJob("test.due", job(last -> last == 0, due));
      AtomicInteger notDue = new AtomicInteger();
      jobs.addJob("test.notDue", job(last -> false, notDue));
      AtomicInteger failing = new AtomicInteger();
      jobs.addJob("test.failing", job(last -> { throw new IllegalStateException("check failed"); }, failing));
      for (int i = 0; i < 100 && jobs.getLastRunTime("test.due") == 0; i++) Thread.sleep(50);
      Thread.sleep(300);
      assertEquals(1, due.get());
      long ran = jobs.getLastRunTime("test.due");
      assertTrue(ran > 0);
      assertEquals(ran, plugin.component(PropertyService.class).getLong("test.due", 0));
      assertEquals(0, notDue.get());
      assertEquals(0, failing.get());

      jobs.forceRun("test.notDue");
      for (int i = 0; i < 100 && notDue.get() == 0; i++) Thread.sleep(50);
      assertEquals(1, notDue.get());
    } finally {
      launcher.stop();
    }
  }

  private static ScheduledJob job(java.util.function.LongPredicate due, AtomicInteger runs) {
    return new ScheduledJob() {
      public boolean shouldRun(long lastRunTime) {
        return due.test(lastRunTime);
      }

      public void run() {
        runs.incrementAndGet();
      }
    };
  }
}
