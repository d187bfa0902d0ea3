/*
 * Runs Structure maintenance either once on request, as a submitted job, or daily at a configured
 * hour and minute, through a scheduled job that the scheduler polls. Settings, parameters and run
 * state live in the property service under "maintenance." keys, and parameter maps are stored as
 * JSON. The scheduled path goes from the poll in shouldRunScheduled, which compares a stored next
 * run time with now, to runScheduled, which moves that time forward before calling doMaintain.
 * doMaintain is the single executor for both paths: it takes a cluster-wide lock, runs the tasks
 * that TaskManager builds from the stored parameters in order, and records whether all of them
 * succeeded. The job is registered when the component starts and removed when it stops.
 */
package com.almworks.jira.structure.services.maintenance;

import com.almworks.jira.structure.api.StructureAuth;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api2g.StructureFavoriteManager;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.job.ScheduledJob;
import com.almworks.jira.structure.api2g.job.ScheduledJobManager;
import com.almworks.jira.structure.api2g.process.ProcessHandle;
import com.almworks.jira.structure.api2g.process.ProcessHandleManager;
import com.almworks.jira.structure.api2g.process.ProcessStatus;
import com.almworks.jira.structure.api2g.property.PropertyService;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.SyncAuditLog;
import com.almworks.jira.structure.lifecycle.StructureLifecycleAwareComponent;
import com.almworks.jira.structure.services2g.history.HistoryRecorder;
import com.almworks.jira.structure.services2g.history.HistoryService;
import com.almworks.jira.structure.services2g.perspective.PerspectiveManager;
import com.almworks.jira.structure.util.CallableE;
import com.almworks.structure.commons.license.StructureLicenseManager;
import com.almworks.structure.commons.lifecycle.Starter;
import com.atlassian.beehive.ClusterLock;
import com.atlassian.beehive.ClusterLockService;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.util.UserManager;
import com.atlassian.jira.util.json.JSONException;
import com.atlassian.jira.util.json.JSONObject;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.event.PluginEventManager;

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
 * <p>This class contains methods for managing two separate maintenance features:
 * <ol>
 *     <li>run once: run the maintenance tasks manually</li>
 *     <li>scheduled: run the maintenance tasks daily at the configured time</li>
 * </ol>
 *
 * <p>Scheduling, form parameters and the job are handled here; the tasks themselves are created by TaskManager</p>
 *
 * A cluster lock keeps the maintenance from running on several nodes at once
 */
public class StructureMaintenanceManager extends StructureLifecycleAwareComponent {
  /**
   * Also exposed to maintenance tasks through the logger field of StructureMaintenanceTask.
   */
  static final Logger logger = LoggerFactory.getLogger(StructureMaintenanceManager.class);

  /* Property keys under which the maintenance settings and state are stored */
  private static final String SCHEDULED_ENABLED;
  private static final String SCHEDULED_TIME;
  private static final String SCHEDULED_PARAMETERS;
  /**
   * Holds the next scheduled run as milliseconds since epoch; 0 or absent means it has not been
   * computed yet.
   */
  public static final String SCHEDULED_NEXT_RUN_TIME;
  /**
   * Time zone ID of the calendar used to compute the stored next run time, used by maybeApplyNewTz
   * to keep the same local wall-clock time after the default zone changes.
   */
  private static final String SCHEDULED_NEXT_RUN_TIME_TZ;
  private static final String SCHEDULED_MAINTENANCE_JOB_ID;

  private static final String MANUAL_PARAMETERS;
  private static final String MANUAL_LAST_RUN_TIME;

  private static final String CURRENT_PROCESS_ID;
  private static final String LAST_RUN_SUCCESSFUL;

  static {
    // Keys come out as, for example, "maintenance.scheduled.time" and
    // "maintenance.manual.parameters"; CURRENT_PROCESS_ID uses the scheduled prefix but is written
    // by manual runs as well.
    String storagePrefix = "maintenance.";
    String scheduledPrefix = storagePrefix + "scheduled.";
    String manualPrefix = storagePrefix + "manual.";

    SCHEDULED_ENABLED = scheduledPrefix + "enabled";
    SCHEDULED_TIME = scheduledPrefix + "time";
    SCHEDULED_PARAMETERS = scheduledPrefix + "parameters";
    MANUAL_PARAMETERS = manualPrefix + "parameters";
    MANUAL_LAST_RUN_TIME = manualPrefix + "lastRunTime";
    SCHEDULED_NEXT_RUN_TIME = scheduledPrefix + "nextRunTime";
    SCHEDULED_NEXT_RUN_TIME_TZ = scheduledPrefix + "nextRunTime.tz";
    SCHEDULED_MAINTENANCE_JOB_ID = scheduledPrefix + "job";
    LAST_RUN_SUCCESSFUL = storagePrefix + "successful";
    CURRENT_PROCESS_ID = scheduledPrefix + "currentProcessId";
  }

  private final StructureJobManager myJobManager;
  private final ScheduledJobManager myScheduledJobManager;
  private final StructureLicenseManager myLicenseManager;
  private final ClusterLockService myClusterLockService;
  private final PropertyService myPropertyService;
  private final ProcessHandleManager myHandlerManager;
  /**
   * Registers the scheduled job on start unless the component was already stopped, so a stop that
   * comes first leaves no job behind.
   */
  private final Starter myStarter = new Starter("MaintenanceManager") {
    @Override
    protected void doStart() {
      if (StructureMaintenanceManager.this.isStopped()) {
        return;
      }

      addScheduledJob();
    }
  };
  private final TaskManager myTaskManager;
  /**
   * Every read of the current time in this class goes through this field.
   */
  private final TimeEnv myTimeEnv = new TimeEnv();

  /**
   * Supplies the current {@link Calendar}
   */
  static class TimeEnv {
    /**
     * Returns a calendar in the JVM default time zone, which is the zone that next run times are
     * computed in.
     */
    public Calendar getNow() {
      return Calendar.getInstance();
    }
  }

  public StructureMaintenanceManager(PluginAccessor pluginAccessor, PluginEventManager eventManager,
    JiraHome jiraHome, ScheduledJobManager scheduledJobManager, StructureJobManager jobManager,
    StructureBackupManager structureBackupManager,
    StructureFavoriteManager favoriteManager,
    StructureManager structureManager,
    UserManager userManager,
    StructurePluginHelper structureHelper,
    StructureViewManager viewManager, StructureSyncManager syncManager, SyncAuditLog syncAuditLog,
    IssueManager issueManager, StructureLicenseManager licenseManager, PerspectiveManager perspectiveManager, ClusterLockService clusterLockService,
    PropertyService propertyService, ProcessHandleManager handlerManager, HistoryService historyService, HistoryRecorder historyRecorder) {
    super(pluginAccessor, eventManager, "maintenance-manager", true);
    myJobManager = jobManager;
    myScheduledJobManager = scheduledJobManager;
    myLicenseManager = licenseManager;
    myClusterLockService = clusterLockService;
    myPropertyService = propertyService;
    myHandlerManager = handlerManager;
    myTaskManager = new TaskManager(jiraHome, structureBackupManager,
      favoriteManager, structureManager, userManager, structureHelper, viewManager, syncManager, syncAuditLog, issueManager, perspectiveManager, historyService, historyRecorder);
  }

  @Override
  protected void startComponent() throws Exception {
    myStarter.start();
  }

  /**
   * A null map yields "{}"; an entry that fails to serialize is logged and left out while the rest
   * are kept.
   */
  private String mapToJson(Map<String, String> map) {
    JSONObject obj = new JSONObject();
    if (map == null) {
      return obj.toString();
    }
    for (Map.Entry<String, String> entry : map.entrySet()) {
      try {
        obj.put(entry.getKey(), entry.getValue());
      } catch (JSONException e) {
        logger.warn("Error serializing map to JSON", e);
      }
    }
    return obj.toString();
  }

  /**
   * A null, empty or unparsable string yields an empty mutable map, so callers such as saveParams
   * can merge into it directly.
   */
  private Map<String, String> jsonToMap(String json) {
    Map<String, String> map = new HashMap<String, String>();
    if (json == null || json.isEmpty()) return map;
    try {
      JSONObject obj = new JSONObject(json);
      for(Iterator<String> keys = obj.keys(); keys.hasNext();) {
        String key = keys.next();
        String value = obj.optString(key, null);
        if (value != null) {
          map.put(key, value);
        }
      }
    } catch (JSONException e) {
      logger.warn("Error deserializing map from JSON", e);
    }
    return map;
  }

  @Override
  protected void stopComponent() {
    // Sets the stop flag before removing the job; isStopped is also checked by shouldRunScheduled
    // and before each task in doMaintain.
    myTaskManager.setStopped();
    removeScheduledJob();
  }

  private static Integer getFormInteger(Map<String, String> formParams, String key, int min, int max) {
    return getInteger(formParams.get(key), min, max);
  }

  /**
   * Returns null for anything unusable: null or non-numeric text (parseInt throws
   * NumberFormatException) and values outside min..max inclusive. For example, "12" with 0..23
   * gives 12, and "24" gives null.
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

  /**
   * Three-valued: "true" gives true, a missing key or "false" gives false, and any other text
   * gives null, which callers treat as invalid input.
   */
  private static Boolean getFormBoolean(Map<String, String> formParams, String key) {
    String rawValue = formParams.get(key);
    if ("true".equals(rawValue)) return true;
    if (rawValue != null && !"false".equals(rawValue)) return null;
    return false;
  }

  private Map<String, String> readParameters(boolean manual) {
    String json = myPropertyService.getString(manual ? MANUAL_PARAMETERS : SCHEDULED_PARAMETERS, null);
    return jsonToMap(json);
  }

  /**
   * Scheduling counts as enabled until it is explicitly set to false.
   */
  public boolean isScheduled() {
    return myPropertyService.getBoolean(SCHEDULED_ENABLED, true);
  }

  /**
   * The lastRunTime passed by the scheduler is ignored; timing depends only on the stored next run
   * time.
   */
  private void addScheduledJob() {
    myScheduledJobManager.addJob(SCHEDULED_MAINTENANCE_JOB_ID, new ScheduledJob() {
      @Override
      public boolean shouldRun(long lastRunTime) {
        return shouldRunScheduled();
      }

      @Override
      public void run() {
        runScheduled();
      }
    });
  }

  /**
   * Checked in order: stopped, unlicensed, disabled. Only then is the next run time read, and that
   * read may compute and store one if none exists.
   */
  boolean shouldRunScheduled() {
    if (isStopped()) return false;
    if (!myLicenseManager.isLicensed()) return false;
    if (!isScheduled()) return false;
    Calendar nowCalendar = myTimeEnv.getNow();
    long now = nowCalendar.getTimeInMillis();
    long nextRunTime = getNextScheduledRunTime(nowCalendar);
    return nextRunTime <= now;
  }

  private void runScheduled() {
    // Moved forward before running: calcNextRunTime picks tomorrow once today's slot is past, so
    // later polls see a future time while this run is still going, and also if it throws.
    advanceToNextRunTime();
    ProcessHandle handle = myHandlerManager.createNew(StructureAuth.getUser(), null);
    doMaintain(handle, false);
  }

  /**
   * Calculate and save the time of the next scheduled structure maintenance run
   * @return The new next run time in milliseconds since epoch
   */
  long advanceToNextRunTime() {
    Calendar nextRunTime = calcNextRunTime();
    long runTime = nextRunTime.getTimeInMillis();
    String timezone = nextRunTime.getTimeZone().getID();
    // Logs the time both as a Date and as epoch seconds with the zone ID.
    logger.info("next structure maintenance will run at " + new Date(runTime) + " (" + (runTime / 1000) + "@" + timezone + ")");
    myPropertyService.set(SCHEDULED_NEXT_RUN_TIME, runTime);
    myPropertyService.set(SCHEDULED_NEXT_RUN_TIME_TZ, timezone);
    return runTime;
  }

  /**
   * Obtain the next scheduled structure maintenance run time.
   * If the time was previously saved in a different timezone, we need to apply that timezone to the stored timestamp again.
   * If a stored next run time was not found calculate a new one.
   * @return The next scheduled run time in milliseconds since epoch
   */
  private long getNextScheduledRunTime(@NotNull Calendar nowCalendar) {
    long nextRun = myPropertyService.getLong(SCHEDULED_NEXT_RUN_TIME, 0);
    if (nextRun > 0) {
      nextRun = maybeApplyNewTz(nextRun, nowCalendar);
    } else {
      nextRun = advanceToNextRunTime();
    }
    return nextRun;
  }

  /**
   * Keeps the local hour when the zone has changed. After set() marks the time as stale,
   * setTimeZone makes getTimeInMillis re-read the wall-clock fields in the new zone. Example: a
   * stored 03:00 in UTC becomes 03:00 in UTC+2, which is 01:00 UTC. The stored value and zone are
   * not rewritten here.
   */
  private long maybeApplyNewTz(long nextRun, @NotNull Calendar nowCalendar) {
    String savedTzId = myPropertyService.getString(SCHEDULED_NEXT_RUN_TIME_TZ, null);
    TimeZone currentTz = nowCalendar.getTimeZone();
    if (savedTzId != null && !savedTzId.equals(currentTz.getID())) {
      TimeZone savedTz = TimeZone.getTimeZone(savedTzId);
      Calendar cal = Calendar.getInstance(savedTz);
      cal.setTimeInMillis(nextRun);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      cal.setTimeZone(currentTz);
      nextRun = cal.getTimeInMillis();
    }
    return nextRun;
  }

  /**
   * Calculate the next scheduled run time precisely - if the scheduled time for today had not yet come,
   * schedule to today, otherwise schedule to the next day
   */
  private Calendar calcNextRunTime() {
    // Falls back to 03:00 when no valid time is stored.
    int[] hm = getScheduledHourAndMinute();
    Calendar nextRunCal = myTimeEnv.getNow();
    long now = nextRunCal.getTimeInMillis();
    setHourAndMinute(nextRunCal, hm[0], hm[1]);
    nextRunCal.set(Calendar.SECOND, 0);
    nextRunCal.set(Calendar.MILLISECOND, 0);
    // Example: at 10:15 with a 03:00 schedule, today's 03:00 is already past, so the run moves to
    // tomorrow at 03:00; with a 22:30 schedule it stays today. An exact match also moves to
    // tomorrow, so a run started at its slot is not rescheduled to the same instant.
    if (nextRunCal.getTimeInMillis() <= now) {
      nextRunCal.add(Calendar.DATE, 1);
      // Applied again because the first call may have left a shifted hour and a zero minute on a
      // DST transition day, and the following day needs the exact configured values.
      setHourAndMinute(nextRunCal, hm[0], hm[1]);
    }
    return nextRunCal;
  }

  /**
   * Apply requested hour and minute to the Calendar; after setting the hour,
   * specified minute is only applied if the current hour still matches
   * @param nextRun Calendar to set the time in
   * @param scheduledHour Hour in 24 hr format
   * @param scheduledMinute Minute
   */
  private static void setHourAndMinute(Calendar nextRun, int scheduledHour, int scheduledMinute) {
    // A lenient calendar pushes an hour that falls in a DST gap forward. For example, 02 on a
    // spring-forward day reads back as 03, and the minute is then set to 0 so the run happens
    // right after the gap.
    nextRun.set(Calendar.HOUR_OF_DAY, scheduledHour);
    if (nextRun.get(Calendar.HOUR_OF_DAY) > scheduledHour) {
      nextRun.set(Calendar.MINUTE, 0); // The scheduled hour does not exist for this day in the current timezone, e.g. skipped by a DST change
    } else {
      nextRun.set(Calendar.MINUTE, scheduledMinute); // The scheduledMinute exists for the current hour in the current timezone
    }
  }

  private int[] getScheduledHourAndMinute() {
    return decodeHourAndMinute(myPropertyService.getString(SCHEDULED_TIME, null));
  }

  public int getScheduledHour() {
    return getScheduledHourAndMinute()[0];
  }

  public int getScheduledMinute() {
    return getScheduledHourAndMinute()[1];
  }


  static final String SCHEDULED = "scheduled";
  static final String SCHEDULED_HOUR = "scheduledHour";
  static final String SCHEDULED_MINUTE = "scheduledMinute";
  /**
   * Used when the stored hour is missing or invalid; an invalid minute falls back to 0.
   */
  static final int DEFAULT_SCHEDULED_HOUR = 3;


  /**
   * Hour and minute are validated separately: "7:30" gives [7, 30], "25:30" gives [3, 30], and
   * "7", "a:b" or null give [3, 0].
   */
  private static int[] decodeHourAndMinute(@Nullable String encodedHourAndMinute) {
    int[] r = new int[]{0, 0};
    Integer hour = null;
    Integer minute = null;
    if (encodedHourAndMinute != null) {
      String[] parts = encodedHourAndMinute.split(":");
      if (parts.length == 2) {
        hour = getInteger(parts[0], 0, 23);
        minute = getInteger(parts[1], 0, 59);
      }
    }
    r[0] = hour == null ? DEFAULT_SCHEDULED_HOUR : hour;
    r[1] = minute == null ? 0 : minute;
    return r;
  }

  private void removeScheduledJob() {
    myScheduledJobManager.removeJob(SCHEDULED_MAINTENANCE_JOB_ID);
  }

  /**
   * Runs through StructureAuth.sudo; the Boolean result of the callable is not used by any caller.
   */
  private void doMaintain(final ProcessHandle handle, final boolean manual) {
    logger.warn("maintenance started");
    StructureAuth.sudo(new CallableE<Boolean, RuntimeException>() {
      public Boolean call() {
        Map<String,String> params = readParameters(manual);
        boolean success = true;
        ClusterLock clusterLock = myClusterLockService.getLockForName("com.almworks.jira.structure.maintenance");
        // tryLock does not wait. If another node holds the lock, this call returns false at once,
        // and the handle status and stored run state are left untouched.
        if (!clusterLock.tryLock()) {
          logger.warn("maintenance cannot be started, global lock unavailable -- probably it's running on another node");
          return false;
        }
        try {
          handle.setStatus(ProcessStatus.RUNNING);
          // Lets getCurrentlyRunningProcess report this run until the finally block removes the
          // value.
          myPropertyService.set(CURRENT_PROCESS_ID, handle.getId());
          for (StructureMaintenanceTask t : myTaskManager.createTasks(params)) {
            try {
              // Stop and interrupt are checked only between tasks. Thread.interrupted also clears
              // the flag. A stop keeps the success value so far, and the finally block stores that
              // value.
              if (isStopped()) return false;
              if (Thread.interrupted()) {
                success = false;
                logger.warn("maintenance job was interrupted");
                return false;
              }
              logger.info(t + ": started");
              // t.run() is evaluated first, so every remaining task still runs after an earlier
              // one has failed.
              success = t.run() && success;
              logger.info(t + ": finished");
            } catch (Throwable e) {
              success = false;
              // ThreadDeath is rethrown and an InterruptedException ends the run; both still go
              // through the finally block. Any other throwable only marks failure, and the loop
              // moves on to the next task.
              if (e instanceof ThreadDeath) {
                throw (ThreadDeath) e;
              } else if (e instanceof InterruptedException) {
                logger.warn("maintenance job was interrupted");
                return false;
              }
              logger.error(t + " finished with an exception", e);
              //continuing with next task
            }
          }
        } finally {
          // Cleanup errors are logged, and the result is still recorded and logged afterwards.
          try {
            myPropertyService.remove(CURRENT_PROCESS_ID);
            handle.setStatus(ProcessStatus.FINISHED);
            clusterLock.unlock();
          } catch (Exception e) {
            logger.warn("problem unlocking", e);
          }
          // Read back by isLastRunSuccessful.
          myPropertyService.set(LAST_RUN_SUCCESSFUL, success);
          String msg = "maintenance finished";
          if (success) {
            msg += " successfully";
          } else {
            msg += ", but some tasks finished unsuccessfully. maintenance parameters were: " + mapToJson(params);
          }
          logger.warn(msg);
        }
        return success;
      }
    });
  }

  /**
   * May store a newly computed next run time if none has been saved yet.
   */
  public long getNextScheduledRunTime() {
    check();
    return getNextScheduledRunTime(myTimeEnv.getNow());
  }

  /**
   * Returns the process handle ID once the job is accepted (jobId > 0), otherwise 0; it also
   * returns 0 without creating a handle when unlicensed. The manual run time is written at
   * submission, regardless of jobId, and not when the job completes.
   */
  public long runOnce() throws StructureJobException {
    check();
    if (!myLicenseManager.isLicensed()) return 0;
    final ProcessHandle handle = myHandlerManager.createNew(StructureAuth.getUser(), null);
    long now = myTimeEnv.getNow().getTimeInMillis();
    SystemStructureJob job = new SystemStructureJob() {
      @Override
      protected void doJob() throws Exception {
        doMaintain(handle, true);
      }
    };
    long jobId = myJobManager.execute(job);
    myPropertyService.set(MANUAL_LAST_RUN_TIME, now);
    return jobId > 0 ? handle.getId() : 0l;
  }

  /**
   * Returns false and stores nothing on invalid input. Disabling writes only the enabled flag, so
   * the saved time and parameters remain for the next time it is enabled. Example: scheduled=true,
   * hour "4", minute "5" stores "4:5", which decodes back to 4 and 5.
   */
  public boolean applyScheduledParams(Map<String, String> formParams) {
    check();

    Boolean scheduled = getFormBoolean(formParams, SCHEDULED);
    if (scheduled == null) return false;
    if (!scheduled) {
      myPropertyService.set(SCHEDULED_ENABLED, false);
      logger.info("scheduled structure maintenance disabled");
      return true;
    }

    Integer hour = getFormInteger(formParams, SCHEDULED_HOUR, 0, 23);
    Integer minute = getFormInteger(formParams, SCHEDULED_MINUTE, 0, 59);
    if (hour == null || minute == null) {
      return false;
    }

    Map<String, String> params = new HashMap<String, String>();
    // Task parameters are validated before any write, so a rejected form leaves the earlier
    // schedule unchanged.
    if (!myTaskManager.convertParams(formParams, params, true)) return false;

    // At this point, everything's valid, persisting to database

    String hm = String.valueOf(hour) + ":" + String.valueOf(minute);
    logger.info("scheduling structure maintenance to run daily at " + hm);
    myPropertyService.set(SCHEDULED_TIME, hm);
    // Must follow the write of SCHEDULED_TIME so that the new next run time is computed from the
    // new hour and minute.
    advanceToNextRunTime();
    saveParams(SCHEDULED_PARAMETERS, params);

    myPropertyService.set(SCHEDULED_ENABLED, true);
    logger.info("scheduled structure maintenance enabled");
    return true;
  }

  /**
   * Merges into the stored map instead of replacing it: keys missing from newParams keep their
   * earlier values. For example, stored {a:1, b:2} plus new {b:3} gives {a:1, b:3}.
   */
  private void saveParams(String key, Map<String, String> newParams) {
    String lp = myPropertyService.getString(key, null);
    Map<String, String> oldParams = jsonToMap(lp);
    oldParams.putAll(newParams);
    myPropertyService.set(key, mapToJson(oldParams));
  }

  /**
   * Only saves the parameters; runOnce starts the run and doMaintain reads them back.
   */
  public boolean applyRunOnceParams(Map<String, String> formParams) {
    check();

    // create map from form parameters
    Map<String, String> values = new HashMap<String, String>();
    if (!myTaskManager.convertParams(formParams, values, true)) return false;

    saveParams(MANUAL_PARAMETERS, values);
    return true;
  }

  /**
   * Returns 0 when no run is currently recorded.
   */
  public long getCurrentlyRunningProcess() {
    check();
    return myPropertyService.getLong(CURRENT_PROCESS_ID, 0L);
  }

  public Map<String,String> getFormParams(boolean manual) {
    check();
    Map<String,String> result = readParameters(manual);
    // The same map is passed as source and target with the flag set to false, unlike the saving
    // paths, which pass true. The result of this call is ignored, and the map is returned either
    // way.
    myTaskManager.convertParams(result, result, false);
    return result;
  }

  public long getLastScheduledRunTime() {
    check();
    // Comes from the scheduler's record for the job ID, not from a stored property.
    return myScheduledJobManager.getLastRunTime(SCHEDULED_MAINTENANCE_JOB_ID);
  }

  public long getLastManualRunTime() {
    check();
    return myPropertyService.getLong(MANUAL_LAST_RUN_TIME, 0);
  }

  public boolean isLastRunSuccessful() {
    check();
    // Reports true before any run has recorded a result.
    return myPropertyService.getBoolean(LAST_RUN_SUCCESSFUL, true);
  }
}
