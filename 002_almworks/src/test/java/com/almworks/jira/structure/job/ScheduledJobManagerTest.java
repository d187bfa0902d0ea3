package com.almworks.jira.structure.job;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.almworks.jira.structure.api.job.ScheduledJob;
import com.almworks.jira.structure.api.job.ScheduledJobManager;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.license.StructureLicenseManagerImpl;
import com.almworks.jira.structure.rest.v2.LicenceInfoTest;
import com.atlassian.upm.api.license.InMemoryPluginLicenseManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.lifecycle.StructureLifecycle;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import launcher.Launcher;
import launcher.LoadedPlugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The scheduled jobs of the started plug-in (the structure manager's history clean-up, statistics, licence checks):
 * a job runs when its time has come and its run time is kept in the property table; a job not due runs only when
 * forced; a failing schedule check keeps the job from running. The app support check (AppSupportClient) and the
 * job manager's "indexing" pool (the structure manager's index updates).
 */
class ScheduledJobManagerTest {
  @TempDir
  Path home;

  @Test
  void dueJobsRunOnceAndTheirRunTimeIsKept() throws Exception {
    // A short check interval lets the polls below, each at most 100 × 50 ms = 5 s, see the jobs
    // run. The property is JVM-wide and stays set after the test.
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
      // This job is due only while it has never run, so it should run exactly once.
      jobs.addJob("test.due", job(last -> last == 0, due));
      AtomicInteger notDue = new AtomicInteger();
      jobs.addJob("test.notDue", job(last -> false, notDue));
      AtomicInteger failing = new AtomicInteger();
      // A schedule check that throws must keep this job from running without stopping the other
      // jobs.
      jobs.addJob("test.failing", job(last -> { throw new IllegalStateException("check failed"); }, failing));
      for (int i = 0; i < 100 && jobs.getLastRunTime("test.due") == 0; i++) Thread.sleep(50);
      // Waits past the first run, so that a second run would show in the count.
      Thread.sleep(300);
      assertEquals(1, due.get());
      long ran = jobs.getLastRunTime("test.due");
      assertTrue(ran > 0);
      // The run time is kept in the property service under the job's own name.
      assertEquals(ran, plugin.component(PropertyService.class).getLong("test.due", 0));
      assertEquals(0, notDue.get());
      assertEquals(0, failing.get());

      // Forcing runs the job even though its check never says it is due.
      jobs.forceRun("test.notDue");
      for (int i = 0; i < 100 && notDue.get() == 0; i++) Thread.sleep(50);
      assertEquals(1, notDue.get());
    } finally {
      launcher.stop();
    }
  }

  // the app support check skips an unlicensed plug-in and runs once it is licensed (no vendor certificate ships with the
  // launcher, so its request is not sent); a job on the "indexing" pool runs on that pool's thread
  @Test
  void appSupportCheckOfTheLicenceAndTheIndexingPool() throws Exception {
    System.setProperty("almworks.scheduledJobs.dev.checkInterval", "50");
    InMemoryPluginLicenseManager licences = new InMemoryPluginLicenseManager();
    Launcher.Config config = new Launcher.Config();
    // The in-memory licence manager is registered before start, so the test can license the
    // plug-in later.
    config.services.register(PluginLicenseManager.class, licences);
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
      Thread.sleep(300);
      // While the plug-in is unlicensed, the app support check has not run.
      assertEquals(0, jobs.getLastRunTime("appSupport.lastCheckTime"));
      licences.setLicense(LicenceInfoTest.licence());
      // Clears the licence manager's cache so that it sees the licence just set.
      plugin.component(StructureLicenseManagerImpl.class).clearCaches();
      for (int i = 0; i < 100 && jobs.getLastRunTime("appSupport.lastCheckTime") == 0; i++) Thread.sleep(50);
      assertEquals("SEN-100", plugin.component(PropertyService.class).getString("appSupport.lastCheckedSerial", null));

      StructureJobManager manager = plugin.component(StructureJobManager.class);
      // The cast gives the lambda its target type. The job returns the name of the thread it ran
      // on.
      long job = manager.execute((CallableE<String, RuntimeException>) () -> Thread.currentThread().getName(), "indexing");
      // Threads of the "indexing" pool have "Indexing" in their name.
      assertTrue(manager.<String>getFuture(job).get(10, TimeUnit.SECONDS).contains("Indexing"));
    } finally {
      launcher.stop();
    }
  }

  /**
   * Builds a job whose schedule check is the given predicate on the last run time, and whose run
   * only counts its calls.
   */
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
