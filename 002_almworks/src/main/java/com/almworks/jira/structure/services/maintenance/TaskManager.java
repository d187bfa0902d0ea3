/*
 * Builds the list of maintenance tasks from a string map of settings, and normalizes such maps
 * either from a submitted form or from stored values. createTasks reads each task's flag as
 * "true"/"false" (every flag defaults to enabled) and, for enabled tasks, reads its numeric
 * options through getPositiveInt, which falls back to a fixed default. convertParams writes a
 * complete, validated copy of the settings, where only fromForm decides whether missing or bad
 * values get defaults or cause a failure. The shared myStopped flag is handed to
 * ReindexHistoryTask, so setStopped can signal a task that is already running.
 */
package com.almworks.jira.structure.services.maintenance;

import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.api2g.StructureFavoriteManager;
import com.almworks.jira.structure.api2g.StructurePluginHelper;
import com.almworks.jira.structure.api2g.structure.StructureManager;
import com.almworks.jira.structure.api2g.sync.StructureSyncManager;
import com.almworks.jira.structure.api2g.sync.SyncAuditLog;
import com.almworks.jira.structure.services2g.history.HistoryRecorder;
import com.almworks.jira.structure.services2g.history.HistoryService;
import com.almworks.jira.structure.services2g.perspective.PerspectiveManager;
import com.almworks.jira.structure.services2g.sync.CleanupSynchronizersTask;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.user.util.UserManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class TaskManager {
  private final JiraHome myJiraHome;
  private final StructureBackupManager myBackupManager;
  private final StructureFavoriteManager myFavoriteManager;
  private final StructureManager myStructureManager;
  private final UserManager myUserManager;
  private final StructurePluginHelper myStructureHelper;
  private final StructureViewManager myViewManager;
  private final StructureSyncManager mySyncManager;
  private final SyncAuditLog mySyncAuditLog;
  private final IssueManager myIssueManager;
  private final PerspectiveManager myPerspectiveManager;
  private final HistoryService myHistoryService;
  private final HistoryRecorder myHistoryRecorder;
  /**
   * Shared by reference with each ReindexHistoryTask built here; setStopped sets it to true and
   * nothing shown ever clears it.
   */
  private final AtomicBoolean myStopped = new AtomicBoolean(false);

  TaskManager(JiraHome jiraHome, StructureBackupManager backupManager, StructureFavoriteManager favoriteManager,
    StructureManager structureManager,
    UserManager userManager, StructurePluginHelper structureHelper,
    StructureViewManager viewManager,
    StructureSyncManager syncManager,
    SyncAuditLog syncAuditLog,
    IssueManager issueManager,
    PerspectiveManager perspectiveManager,
    HistoryService historyService,
    HistoryRecorder historyRecorder)
  {
    myJiraHome = jiraHome;
    myBackupManager = backupManager;
    myFavoriteManager = favoriteManager;
    myStructureManager = structureManager;
    myUserManager = userManager;
    myStructureHelper = structureHelper;
    myViewManager = viewManager;
    mySyncManager = syncManager;
    mySyncAuditLog = syncAuditLog;
    myIssueManager = issueManager;
    myPerspectiveManager = perspectiveManager;
    myHistoryService = historyService;
    myHistoryRecorder = historyRecorder;
  }

  /**
   * Tasks are appended in the fixed order of these checks, and all flags default to true, so an
   * empty map yields all eleven tasks with their default options.
   */
  public List<StructureMaintenanceTask> createTasks(Map<String, String> params) {
    List<StructureMaintenanceTask> result = new ArrayList<StructureMaintenanceTask>();
    if (getBoolean(params, "backup", true)) {
      boolean saveHistory = getBoolean(params, "backup-saveHistory", true);
      result.add(new BackupTask(myBackupManager, myJiraHome, saveHistory));
    }
    if (getBoolean(params, "removeOldBackups", true)) {
      int minFiles = getPositiveInt(params, "removeOldBackups-minFilesToKeep", 5);
      int minDays = getPositiveInt(params, "removeOldBackups-minDaysToKeep", 15);
      result.add(new RemoveOldBackupsTask(myJiraHome, minFiles, minDays));
    }
    if (getBoolean(params, "cleanupFavorites", true)) {
      result.add(new CleanupFavoritesTask(myFavoriteManager));
    }
    if (getBoolean(params, "cleanupForests", true)) {
      result.add(myStructureHelper.instantiate(CleanupForestsTask.class));
    }
    if (getBoolean(params, "cleanupViews", true)) {
      result.add(new CleanupViewsTask(myViewManager, myStructureManager));
    }
    if (getBoolean(params, "cleanupSynchronizers", true)) {
      result.add(new CleanupSynchronizersTask(mySyncManager, myStructureManager));
    }
    if (getBoolean(params, "removeOldSyncAuditLogRecords", true)) {
      // The non-strict overload passes 0 instead of 1 as the lower bound, so zero days can be
      // configured here, unlike the backup and perspective options.
      int maxDays = getPositiveInt(params, "removeOldSyncAuditLogRecords-daysToKeep", false, 30);
      result.add(new RemoveOldSyncAuditLogEntriesTask(mySyncAuditLog, maxDays));
    }

    if (getBoolean(params, "reindexHistory", true)) {
      result.add(new ReindexHistoryTask(myIssueManager, myStopped));
    }

    if (getBoolean(params, "cleanupPerspectives", true)) {
      int daysToKeep = getPositiveInt(params, "cleanupPerspectives-daysToKeep", 30);
      result.add(new CleanupPerspectivesTask(myPerspectiveManager, daysToKeep));
    }

    if (getBoolean(params, "reindexStructures", true)) {
      result.add(myStructureHelper.instantiate(ReindexStructuresTask.class));
    }

    if (getBoolean(params, "removeOldChangeHistory", true)) {
      int days = getPositiveInt(params, "removeOldChangeHistory-daysToKeep", false, 30);
      int changes = getPositiveInt(params, "removeOldChangeHistory-changesPerStructureToKeep", false, 1000);
      result.add(new RemoveOldChangeHistoryTask(myStructureManager, myHistoryService, myHistoryRecorder, days, changes));
    }
    return result;
  }

  /**
   * Returns false as soon as a form value is invalid; keys converted before that point are already
   * in to, so the caller gets a partly filled map. A dependent option is converted only when the
   * input is not a form or its enabling key is present, e.g. a form without "backup" yields
   * backup=false and no backup-saveHistory entry.
   */
  public static boolean convertParams(Map<String, String> from, Map<String, String> to, boolean fromForm) {
    try {
      convertBoolean(from, to, "backup", true, fromForm);
      // Skipping the dependent option for a form without the flag avoids throwing on its empty or
      // missing value while the feature is off.
      if (!fromForm || from.containsKey("backup"))
        convertBoolean(from, to, "backup-saveHistory", true, fromForm);
      convertBoolean(from, to, "removeOldBackups", true, fromForm);
      if (!fromForm || from.containsKey("removeOldBackups")) {
        convertPositiveInt(from, to, "removeOldBackups-minFilesToKeep", 5, fromForm);
        convertPositiveInt(from, to, "removeOldBackups-minDaysToKeep", 15, fromForm);
      }

      convertBoolean(from, to, "cleanupFavorites", true, fromForm);
      convertBoolean(from, to, "cleanupForests", true, fromForm);
      convertBoolean(from, to, "cleanupViews", true, fromForm);
      convertBoolean(from, to, "cleanupSynchronizers", true, fromForm);
      convertBoolean(from, to, "removeOldSyncAuditLogRecords", true, fromForm);
      if (!fromForm || from.containsKey("removeOldSyncAuditLogRecords"))
        convertPositiveInt(from, to, "removeOldSyncAuditLogRecords-daysToKeep", false, 30, fromForm);
      convertBoolean(from, to, "reindexHistory", true, fromForm);
      convertBoolean(from, to, "cleanupPerspectives", true, fromForm);
      if (!fromForm || from.containsKey("cleanupPerspectives"))
        convertPositiveInt(from, to, "cleanupPerspectives-daysToKeep", 30, fromForm);
      convertBoolean(from, to, "reindexStructures", true, fromForm);
      convertBoolean(from, to, "removeOldChangeHistory", true, fromForm);
      if (!fromForm || from.containsKey("removeOldChangeHistory")) {
        convertPositiveInt(from, to, "removeOldChangeHistory-daysToKeep", false, 30, fromForm);
        convertPositiveInt(from, to, "removeOldChangeHistory-changesPerStructureToKeep", false, 1000, fromForm);
      }
      return true;
    } catch (InvalidParamException e) {
      StructureMaintenanceManager.logger.error("could not process maintenance params");
      return false;
    }
  }

  /**
   * Only the exact lowercase strings count, so "TRUE", "yes" or a missing key all give
   * defaultValue.
   */
  private static boolean getBoolean(Map<String, String> params, String key, boolean defaultValue) {
    String rawValue = params.get(key);
    if ("true".equals(rawValue))
      return true;
    else if ("false".equals(rawValue))
      return false;
    else
      return defaultValue;
  }

  private static int getPositiveInt(Map<String, String> params, String key, int defaultValue) {
    return getPositiveInt(params, key, true, defaultValue);
  }

  private static int getPositiveInt(Map<String, String> params, String key, boolean strict, int defaultValue) {
    // strict selects a minimum of 1, otherwise 0, with no upper limit beyond Integer.MAX_VALUE;
    // whenever getInteger yields null the default is returned.
    Integer value = StructureMaintenanceManager.getInteger(params.get(key), strict ? 1 : 0, Integer.MAX_VALUE);
    return value == null ? defaultValue : value;
  }

  /**
   * Outside a form any value other than "true"/"false" becomes the default; in a form an absent
   * key becomes "false", while a present but invalid value throws.
   */
  private static void convertBoolean(Map<String, String> from, Map<String, String> to, String key,
    boolean defaultValue, boolean fromForm) throws InvalidParamException
  {
    String rawValue = from.get(key);
    if ("true".equals(rawValue) || "false".equals(rawValue)) {
      to.put(key, rawValue);
    } else if (!fromForm) {
      to.put(key, String.valueOf(defaultValue));
    } else if (rawValue != null) {
      throw new InvalidParamException();
    } else {
      to.put(key, "false");
    }
  }

  private static void convertPositiveInt(Map<String, String> from, Map<String, String> to, String key, int defaultValue,
    boolean fromForm) throws InvalidParamException
  {
    convertPositiveInt(from, to, key, true, defaultValue, fromForm);
  }

  /**
   * The original string is copied when it parses above the bound (greater than 0 when strict, at
   * least 0 otherwise); otherwise a form input throws and stored input gets the default. For
   * example "abc" or "0" under strict throws from a form but becomes the default otherwise.
   */
  private static void convertPositiveInt(Map<String, String> from, Map<String, String> to, String key, boolean strict,
    int defaultValue, boolean fromForm) throws InvalidParamException
  {
    String rawValue = from.get(key);
    try {
      // Integer.parseInt(null) throws NumberFormatException, so a missing key takes the same path
      // as an unparsable one; the raw text, not the parsed number, is stored.
      if (Integer.parseInt(rawValue) > (strict ? 0 : -1)) {
        to.put(key, rawValue);
        return;
      }
    } catch (NumberFormatException e) {
      // just ignore it
    }
    if (fromForm)
      throw new InvalidParamException();
    to.put(key, String.valueOf(defaultValue));
  }

  /**
   * Only sets the flag; tasks already created see it through the shared AtomicBoolean.
   */
  public void setStopped() {
    myStopped.set(true);
  }
}
