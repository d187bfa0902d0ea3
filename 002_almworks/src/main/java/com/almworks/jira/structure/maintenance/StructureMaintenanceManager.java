package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.job.ScheduledJob;
import com.almworks.jira.structure.api.job.ScheduledJobManager;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.process.ProcessHandle;
import com.almworks.jira.structure.api.process.ProcessHandleManager;
import com.almworks.jira.structure.api.process.ProcessStatus;
import com.almworks.jira.structure.api.property.PropertyService;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.util.CallableE;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.effector.EffectorProcessIO;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.process.ProcessHandleManagerInternals;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.lifecycle.LifecycleAwareComponent;
import com.almworks.structure.commons.lifecycle.Starter;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The maintenance: run once from the maintenance page, or daily at the configured time; the tasks are made by
 * TaskManager from the parameters kept in the plug-in's properties. A cluster lock keeps the maintenance from running
 * on several nodes at once. Also the checks of the numbers given in maintenance parameters.
 */
public class StructureMaintenanceManager extends LifecycleAwareComponent {
  /**
   * Shared with StructureMaintenanceTask, so that task output shows up under this logger.
   */
  static final Logger logger = LoggerFactory.getLogger(StructureMaintenanceManager.class);

  /**
   * All property keys share this prefix; SCHEDULED_TIME, for example, is
   * "maintenance.scheduled.time".
   */
  private static final String STORAGE_PREFIX = "maintenance.";
  private static final String SCHEDULED_PREFIX = STORAGE_PREFIX + "scheduled.";
  private static final String MANUAL_PREFIX = STORAGE_PREFIX + "manual.";
  private static final String SCHEDULED_ENABLED = SCHEDULED_PREFIX + "enabled";
  private static final String SCHEDULED_TIME = SCHEDULED_PREFIX + "time";
  private static final String SCHEDULED_PARAMETERS = SCHEDULED_PREFIX + "parameters";
  /** The property with the time of the next scheduled run; a restore drops it, so the schedule is computed anew. */
  public static final String SCHEDULED_NEXT_RUN_TIME = SCHEDULED_PREFIX + "nextRunTime";
  private static final String SCHEDULED_NEXT_RUN_TIME_TZ = SCHEDULED_PREFIX + "nextRunTime.tz";
  /**
   * The same id is used to add the job on start and to remove it on stop.
   */
  private static final String SCHEDULED_MAINTENANCE_JOB_ID = SCHEDULED_PREFIX + "job";
  private static final String MANUAL_PARAMETERS = MANUAL_PREFIX + "parameters";
  private static final String MANUAL_LAST_RUN_TIME = MANUAL_PREFIX + "lastRunTime";
  /**
   * Kept under the scheduled prefix but written by manual runs as well.
   */
  private static final String CURRENT_PROCESS_ID = SCHEDULED_PREFIX + "currentProcessId";
  private static final String LAST_RUN_SUCCESSFUL = STORAGE_PREFIX + "successful";

  static final String SCHEDULED = "scheduled";
  static final String SCHEDULED_HOUR = "scheduledHour";
  static final String SCHEDULED_MINUTE = "scheduledMinute";
  /**
   * Used when the stored time is missing or unreadable.
   */
  static final int DEFAULT_SCHEDULED_HOUR = 3;

  private final StructureJobManager myJobManager;
  private final ScheduledJobManager myScheduledJobManager;
  private final StructureLicenseManager myLicenseManager;
  private final ClusterLockService myClusterLockService;
  private final PropertyService myPropertyService;
  private final ProcessHandleManager myHandleManager;
  private final TaskManager myTaskManager;

  private final Starter myStarter = new Starter("MaintenanceManager") {
    @Override
    protected void doStart() {
      // A stop that came before the starter ran keeps the job from being added.
      if (!isStopped()) {
        addScheduledJob();
      }
    }
  };

  public StructureMaintenanceManager(JiraHome jiraHome, StructureBackupManager backupManager, StructureFavoriteManager favoriteManager,
    StructureManager structureManager, StructurePluginHelper structureHelper, StructureViewManager viewManager,
    StructureSyncManager syncManager, SyncAuditLog syncAuditLog, IssueManager issueManager, PerspectiveManager perspectiveManager,
    HistoryService historyService, HistoryRecorder historyRecorder, StructurePropertyService structurePropertyService,
    ForestService forestService, EffectorProcessIO effectorProcessIO, ProcessHandleManagerInternals processHandleManagerInternals,
    ItemTracker itemTracker, ScheduledJobManager scheduledJobManager, StructureJobManager jobManager,
    StructureLicenseManager licenseManager, ClusterLockService clusterLockService, PropertyService propertyService,
    ProcessHandleManager handleManager)
  {
    myJobManager = jobManager;
    myScheduledJobManager = scheduledJobManager;
    myLicenseManager = licenseManager;
    myClusterLockService = clusterLockService;
    myPropertyService = propertyService;
    myHandleManager = handleManager;
    myTaskManager = new TaskManager(jiraHome, backupManager, favoriteManager, structureManager, structureHelper, viewManager,
      syncManager, syncAuditLog, issueManager, perspectiveManager, historyService, historyRecorder, structurePropertyService,
      forestService, effectorProcessIO, processHandleManagerInternals, itemTracker);
  }

  @Override
  protected void startComponent() {
    myStarter.start();
  }

  @Override
  protected void stopComponent() {
    // Tasks are told to stop before the job is removed. A run in progress checks isStopped before
    // each task and returns.
    myTaskManager.setStopped();
    myScheduledJobManager.removeJob(SCHEDULED_MAINTENANCE_JOB_ID);
  }

  /**
   * Returns null for non-numbers, null input and values outside the inclusive range min..max, e.g.
   * "24" with max 23 gives null.
   */
  static Integer getInteger(String formValue, int min, int max) {
    int value;
    try {
      value = Integer.parseInt(formValue);
    } catch (NumberFormatException e) {
      return null;
    }
    return value < min || max < value ? null : value;
  }

  /** The id of the process of the maintenance running now, 0 if none. */
  public long getCurrentlyRunningJob() {
    check();
    // 0 when no run is active, because the property is removed when a run ends.
    return myPropertyService.getLong(CURRENT_PROCESS_ID, 0L);
  }

  /** Checks the page's form (see TaskManager.convertParams) and keeps it as the parameters of the next run once. */
  public boolean applyRunOnceParams(Map<String, String> formParams) {
    check();
    Map<String, String> values = new HashMap<>();
    // A form that fails the checks stores nothing.
    if (!TaskManager.convertParams(formParams, values, true)) return false;
    saveParams(MANUAL_PARAMETERS, values);
    return true;
  }

  /**
   * Starts the maintenance with the run-once parameters as a job; returns the id of its process, or 0 when not
   * licensed or the job is not accepted.
   */
  public long runOnce() throws StructureJobException {
    check();
    if (!myLicenseManager.isLicensed()) return 0;
    // The handle is made before the job is submitted so its id can be returned at once.
    final ProcessHandle handle = myHandleManager.createNew(StructureAuth.getUser(), null);
    long now = System.currentTimeMillis();
    long jobId = myJobManager.execute(new SystemStructureJob() {
      @Override
      protected void doJob() {
        doMaintain(handle, true);
      }
    });
    // The stored time is when the run was asked for. It is stored even when the job is not
    // accepted.
    myPropertyService.set(MANUAL_LAST_RUN_TIME, now);
    // A job id of 0 or less means the job was not accepted, and 0 is returned instead of the
    // handle id.
    return jobId > 0 ? handle.getId() : 0L;
  }

  /**
   * Disables the daily run ("scheduled" false), or sets its time ("scheduledHour", "scheduledMinute") and parameters;
   * false for a form with a bad value, nothing changed then.
   */
  public boolean applyScheduledParams(Map<String, String> formParams) {
    check();
    String scheduled = formParams.get(SCHEDULED);
    // Any value other than "true", "false" or absent rejects the whole form.
    if (scheduled != null && !"true".equals(scheduled) && !"false".equals(scheduled)) return false;
    // Both an absent value and "false" disable the daily run, and the other fields are then not
    // checked.
    if (!"true".equals(scheduled)) {
      myPropertyService.set(SCHEDULED_ENABLED, false);
      logger.info("scheduled structure maintenance disabled");
      return true;
    }
    Integer hour = getInteger(formParams.get(SCHEDULED_HOUR), 0, 23);
    Integer minute = getInteger(formParams.get(SCHEDULED_MINUTE), 0, 59);
    if (hour == null || minute == null) return false;
    Map<String, String> params = new HashMap<>();
    if (!TaskManager.convertParams(formParams, params, true)) return false;

    // Stored without padding, e.g. hour 3 and minute 5 give "3:5", which decodeHourAndMinute reads
    // back.
    String hm = hour + ":" + minute;
    logger.info("scheduling structure maintenance to run daily at " + hm);
    myPropertyService.set(SCHEDULED_TIME, hm);
    // The next run time is recomputed from the new time at once, rather than keeping the old slot.
    advanceToNextRunTime();
    saveParams(SCHEDULED_PARAMETERS, params);
    myPropertyService.set(SCHEDULED_ENABLED, true);
    return true;
  }

  private void addScheduledJob() {
    myScheduledJobManager.addJob(SCHEDULED_MAINTENANCE_JOB_ID, new ScheduledJob() {
      @Override
      public boolean shouldRun(long currentTime) {
        // With no stored flag the daily run counts as enabled.
        if (isStopped() || !myLicenseManager.isLicensed() || !myPropertyService.getBoolean(SCHEDULED_ENABLED, true)) return false;
        return getNextScheduledRunTime(Calendar.getInstance()) <= System.currentTimeMillis();
      }

      @Override
      public void run() {
        // the next run time is advanced first, so a long or failing run does not fire again for the same slot
        advanceToNextRunTime();
        doMaintain(myHandleManager.createNew(StructureAuth.getUser(), null), false);
      }
    });
  }

  private long advanceToNextRunTime() {
    Calendar next = calcNextRunTime();
    long runTime = next.getTimeInMillis();
    String timezone = next.getTimeZone().getID();
    // Logged both as a date and as epoch seconds with the zone id, e.g. 1700000000000 ms logs as
    // 1700000000@ followed by the zone id.
    logger.info("next structure maintenance will run at " + new Date(runTime) + " (" + (runTime / 1000) + "@" + timezone + ")");
    myPropertyService.set(SCHEDULED_NEXT_RUN_TIME, runTime);
    // The zone is stored with the time so a later change of the default zone can be detected when
    // reading it back.
    myPropertyService.set(SCHEDULED_NEXT_RUN_TIME_TZ, timezone);
    return runTime;
  }

  /** The stored next run time (computed and stored when none); one stored in another time zone keeps its wall-clock time. */
  private long getNextScheduledRunTime(@NotNull Calendar now) {
    long nextRun = myPropertyService.getLong(SCHEDULED_NEXT_RUN_TIME, 0);
    // A missing time (0 or less) is computed and stored on first read.
    if (nextRun <= 0) return advanceToNextRunTime();
    String savedTzId = myPropertyService.getString(SCHEDULED_NEXT_RUN_TIME_TZ, null);
    TimeZone currentTz = now.getTimeZone();
    // A stored time without a zone is used as it is.
    if (savedTzId != null && !savedTzId.equals(currentTz.getID())) {
      Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(savedTzId));
      cal.setTimeInMillis(nextRun);
      // The fields now hold the wall-clock time in the saved zone. With a field just set,
      // switching the zone keeps those fields, so the result is the same hour and minute in the
      // current zone.
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      cal.setTimeZone(currentTz);
      nextRun = cal.getTimeInMillis();
    }
    return nextRun;
  }

  /** Today at the scheduled time if it has not come yet, else tomorrow. */
  private Calendar calcNextRunTime() {
    int[] hm = decodeHourAndMinute(myPropertyService.getString(SCHEDULED_TIME, null));
    Calendar next = Calendar.getInstance();
    long now = next.getTimeInMillis();
    setHourAndMinute(next, hm[0], hm[1]);
    next.set(Calendar.SECOND, 0);
    next.set(Calendar.MILLISECOND, 0);
    // A time equal to now counts as passed, so the result always lies in the future.
    if (next.getTimeInMillis() <= now) {
      next.add(Calendar.DATE, 1);
      // Set again on the new day, because the first call may have changed the minute for an hour
      // the old day skipped.
      setHourAndMinute(next, hm[0], hm[1]);
    }
    return next;
  }

  /** A scheduled hour that the day skips (a DST change) runs at the start of the next hour. */
  private static void setHourAndMinute(Calendar next, int hour, int minute) {
    next.set(Calendar.HOUR_OF_DAY, hour);
    // When the hour does not exist that day, the lenient calendar rolls forward and the hour read
    // back is larger. The minute then becomes 0, so 2:30 on a day that skips 2:00 to 3:00 gives
    // 3:00.
    next.set(Calendar.MINUTE, next.get(Calendar.HOUR_OF_DAY) > hour ? 0 : minute);
  }

  /** "H:M"; a missing or bad part falls back separately, hour to 3 and minute to 0. */
  private static int[] decodeHourAndMinute(@Nullable String encoded) {
    Integer hour = null;
    Integer minute = null;
    if (encoded != null) {
      // Anything but exactly two parts, e.g. "3" or "3:0:0", uses both defaults.
      String[] parts = encoded.split(":");
      if (parts.length == 2) {
        hour = getInteger(parts[0], 0, 23);
        minute = getInteger(parts[1], 0, 59);
      }
    }
    return new int[] {hour == null ? DEFAULT_SCHEDULED_HOUR : hour, minute == null ? 0 : minute};
  }

  private void doMaintain(final ProcessHandle handle, final boolean manual) {
    logger.warn("maintenance started");
    StructureAuth.sudo((CallableE<Boolean, RuntimeException>) () -> {
      // Parameters are read when the run starts, so changes saved later apply to the next run.
      Map<String, String> params = jsonToMap(myPropertyService.getString(manual ? MANUAL_PARAMETERS : SCHEDULED_PARAMETERS, null));
      boolean success = true;
      ClusterLock clusterLock = myClusterLockService.getLockForName("com.almworks.jira.structure.maintenance");
      // tryLock does not wait. When the lock is taken, the method returns before the try, so the
      // process id, the handle status and the last-run result are left as they were.
      if (!clusterLock.tryLock()) {
        logger.warn("maintenance cannot be started, global lock unavailable -- probably it's running on another node");
        return false;
      }
      try {
        handle.setStatus(ProcessStatus.RUNNING);
        myPropertyService.set(CURRENT_PROCESS_ID, handle.getId());
        for (StructureMaintenanceTask t : myTaskManager.createTasks(params)) {
          try {
            // A stop returns without marking the run failed, and the finally still records the
            // success so far.
            if (isStopped()) return false;
            // Thread.interrupted also clears the interrupt flag.
            if (Thread.interrupted()) {
              success = false;
              logger.warn("maintenance job was interrupted");
              return false;
            }
            logger.info(t + ": started");
            // Later tasks still run after one fails. Once any task fails, success stays false.
            success = t.run() && success;
            logger.info(t + ": finished");
          } catch (Throwable e) {
            success = false;
            // ThreadDeath is rethrown so the thread can end. The finally block still runs.
            if (e instanceof ThreadDeath) {
              throw (ThreadDeath) e;
            } else if (e instanceof InterruptedException) {
              logger.warn("maintenance job was interrupted");
              return false;
            }
            logger.error(t + " finished with an exception", e);
          }
        }
      } finally {
        // A failure here is logged rather than thrown, so the result below is still stored.
        try {
          myPropertyService.remove(CURRENT_PROCESS_ID);
          handle.setStatus(ProcessStatus.FINISHED);
          clusterLock.unlock();
        } catch (Exception e) {
          logger.warn("problem unlocking", e);
        }
        myPropertyService.set(LAST_RUN_SUCCESSFUL, success);
        logger.warn(success ? "maintenance finished successfully"
          : "maintenance finished, but some tasks finished unsuccessfully. maintenance parameters were: " + mapToJson(params));
      }
      return success;
    });
  }

  /** Merges: keys absent from the new parameters keep their stored values. */
  private void saveParams(String key, Map<String, String> newParams) {
    Map<String, String> params = jsonToMap(myPropertyService.getString(key, null));
    // On a shared key the new value wins.
    params.putAll(newParams);
    myPropertyService.set(key, mapToJson(params));
  }

  private static String mapToJson(Map<String, String> map) {
    JSONObject obj = new JSONObject();
    try {
      for (Map.Entry<String, String> entry : map.entrySet()) {
        obj.put(entry.getKey(), entry.getValue());
      }
    } catch (JSONException e) {
      logger.warn("Error serializing map to JSON", e);
    }
    return obj.toString();
  }

  private static Map<String, String> jsonToMap(String json) {
    Map<String, String> map = new HashMap<>();
    // A null or empty string gives an empty map that callers may add to.
    if (json == null || json.isEmpty()) return map;
    try {
      JSONObject obj = new JSONObject(json);
      for (Iterator<String> keys = obj.keys(); keys.hasNext(); ) {
        String key = keys.next();
        String value = obj.optString(key, null);
        if (value != null) map.put(key, value);
      }
    } catch (JSONException e) {
      // Bad JSON is logged, and whatever entries were read before the error are returned.
      logger.warn("Error deserializing map from JSON", e);
    }
    return map;
  }
}
