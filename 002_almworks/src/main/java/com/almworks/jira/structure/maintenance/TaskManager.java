/*
 * Turns a string-to-string parameter map into a list of maintenance tasks, and normalizes raw
 * parameter maps into that same key/value form. convertParams fills a target map with
 * "true"/"false" flags and integer texts, either validating form input strictly or filling in
 * defaults. createTasks then reads such a map, adding one task per enabled flag in a fixed order
 * and passing along the numeric settings. The injected services go to the tasks that need them,
 * and a single stop flag is shared by every history reindex task this instance creates, so
 * setStopped reaches them after creation.
 */
package com.almworks.jira.structure.maintenance;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.almworks.jira.structure.api.forest.ForestService;
import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.api.property.StructurePropertyService;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.structure.favorite.StructureFavoriteManager;
import com.almworks.jira.structure.api.structure.history.HistoryService;
import com.almworks.jira.structure.api.sync.StructureSyncManager;
import com.almworks.jira.structure.api.sync.SyncAuditLog;
import com.almworks.jira.structure.api.view.StructureViewManager;
import com.almworks.jira.structure.effector.EffectorProcessIO;
import com.almworks.jira.structure.perspective.PerspectiveManager;
import com.almworks.jira.structure.process.ProcessHandleManagerInternals;
import com.almworks.jira.structure.structure.history.HistoryRecorder;
import com.almworks.jira.structure.sync.CleanupSynchronizersTask;
import com.atlassian.jira.config.util.JiraHome;
import com.atlassian.jira.issue.IssueManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

class TaskManager {
	private final JiraHome myJiraHome;
	private final StructureBackupManager myBackupManager;
	private final StructureFavoriteManager myFavoriteManager;
	private final StructureManager myStructureManager;
	private final StructureViewManager myViewManager;
	private final StructureSyncManager mySyncManager;
	private final SyncAuditLog mySyncAuditLog;
	private final IssueManager myIssueManager;
	private final PerspectiveManager myPerspectiveManager;
	private final HistoryService myHistoryService;
	private final HistoryRecorder myHistoryRecorder;
	private final EffectorProcessIO myEffectorProcessIO;
	private final ProcessHandleManagerInternals myProcessHandleManager;
	private final StructurePluginHelper myStructureHelper;
	private final ItemTracker myItemTracker;

	/**
	 * One flag object is passed to every ReindexHistoryTask built here; it is never reset to
	 * false, so tasks created after setStopped already see it set.
	 */
	private final AtomicBoolean myStopped = new AtomicBoolean(false);

	private final StructurePropertyService myStructurePropertyService;
	private final ForestService myForestService;

	TaskManager(JiraHome jiraHome, StructureBackupManager backupManager, StructureFavoriteManager favoriteManager,
			StructureManager structureManager, StructurePluginHelper structureHelper, StructureViewManager viewManager,
			StructureSyncManager syncManager, SyncAuditLog syncAuditLog, IssueManager issueManager,
			PerspectiveManager perspectiveManager, HistoryService historyService,
			HistoryRecorder historyRecorder, StructurePropertyService structurePropertyService,
			ForestService forestService, EffectorProcessIO effectorProcessIO,
			ProcessHandleManagerInternals processHandleManager, ItemTracker itemTracker)
	{
		myJiraHome = jiraHome;
		myBackupManager = backupManager;
		myFavoriteManager = favoriteManager;
		myStructureManager = structureManager;
		myStructureHelper = structureHelper;
		myViewManager = viewManager;
		mySyncManager = syncManager;
		mySyncAuditLog = syncAuditLog;
		myIssueManager = issueManager;
		myPerspectiveManager = perspectiveManager;
		myStructurePropertyService = structurePropertyService;
		myHistoryService = historyService;
		myHistoryRecorder = historyRecorder;
		myForestService = forestService;
		myEffectorProcessIO = effectorProcessIO;
		myProcessHandleManager = processHandleManager;
		myItemTracker = itemTracker;
	}

	/**
	 * Builds tasks in a fixed order, one per flag that resolves to true; a flag that is missing
	 * from params or holds anything other than exact "true"/"false" takes its default, which is
	 * true for every task except the item tracker cleanup. Numeric settings are read only inside
	 * their enabled branch. For example, an empty map yields every task but the item tracker one,
	 * with 5 backup files kept and 30 days for perspectives.
	 */
	@SuppressWarnings("deprecation")
	public List<StructureMaintenanceTask> createTasks(Map<String, String> params) {
		List<StructureMaintenanceTask> result = new ArrayList<StructureMaintenanceTask>();
		if (getBoolean(params, "backup", true)) {
			boolean saveHistory = getBoolean(params, "backup-saveHistory", true);
			result.add(new BackupTask(myBackupManager, myJiraHome, saveHistory));
		}
		if (getBoolean(params, "removeOldBackups", true)) {
			int minFiles = getPositiveInt(params, "removeOldBackups-minFilesToKeep", 5);
			int minDays = getPositiveInt(params, "removeOldBackups-minDaysToKeep", RemoveOldBackupsTask.DEFAULT_DAYS_TO_KEEP);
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
		if (getBoolean(params, "cleanupStructureProperties", true)) {
			result.add(new CleanupStructurePropertiesTask(myStructurePropertyService));
		}

		if (getBoolean(params, "removeOldSyncAuditLogRecords", true)) {
			// Non-strict read: zero is accepted here, while strict reads such as the backup counts
			// require at least 1.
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
			result.add(new RemoveOldChangeHistoryTask(myStructureManager, myHistoryService, myHistoryRecorder, 
					myForestService, days, changes));
		}
		if (getBoolean(params, "removeOldEffectorProcesses", true)) {
			int days = getPositiveInt(params, "removeOldEffectorProcesses-daysToKeep", false, 30);
			int previewHours = getPositiveInt(params, "removeOldEffectorProcesses-waitingPreviewHoursToKeep", false, 24);
			result.add(new RemoveOldEffectorProcessesTask(myEffectorProcessIO, days, previewHours));
		}
		if (getBoolean(params, "removeOldProcessStates", true)) {
			result.add(new RemoveOldProcessStatesTask(myProcessHandleManager, myEffectorProcessIO));
		}
		// The only task that stays off unless params hold exactly "true" for it.
		if (getBoolean(params, "cleanupItemTracker", false)) {
			result.add(new ItemTrackerCleanupMaintenanceTask(myItemTracker));
		}
		
		return result;
	}

	/**
	 * Copies each known key from from into to in the shape createTasks reads. With fromForm false,
	 * no helper throws, missing or bad values become defaults, every gated key is written, and the
	 * result is always true. With fromForm true, an absent boolean means an unchecked box and
	 * becomes "false", and any malformed value aborts with false after logging, while entries
	 * already written to to stay there.
	 */
	public static boolean convertParams(Map<String, String> from, Map<String, String> to, boolean fromForm) {
		try {
			convertBoolean(from, to, "backup", true, fromForm);
			// Sub-settings of a feature are converted only when its checkbox came in. For example,
			// a form without "backup" stores backup=false and leaves backup-saveHistory out of to,
			// which is harmless because createTasks reads that key only when backup is on.
			if (!fromForm || from.containsKey("backup"))
				convertBoolean(from, to, "backup-saveHistory", true, fromForm);
			convertBoolean(from, to, "removeOldBackups", true, fromForm);
			if (!fromForm || from.containsKey("removeOldBackups")) {
				convertPositiveInt(from, to, "removeOldBackups-minFilesToKeep", 5, fromForm);
				convertPositiveInt(from, to, "removeOldBackups-minDaysToKeep", RemoveOldBackupsTask.DEFAULT_DAYS_TO_KEEP, fromForm);
			}
			convertBoolean(from, to, "cleanupFavorites", true, fromForm);
			convertBoolean(from, to, "cleanupForests", true, fromForm);
			convertBoolean(from, to, "cleanupViews", true, fromForm);
			convertBoolean(from, to, "cleanupSynchronizers", true, fromForm);
			convertBoolean(from, to, "cleanupStructureProperties", true, fromForm);
			convertBoolean(from, to, "removeOldSyncAuditLogRecords", true, fromForm);
			if (!fromForm || from.containsKey("removeOldSyncAuditLogRecords")) {
				convertPositiveInt(from, to, "removeOldSyncAuditLogRecords-daysToKeep", false, 30, fromForm);
			}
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
			convertBoolean(from, to, "removeOldEffectorProcesses", true, fromForm);
			if (!fromForm || from.containsKey("removeOldEffectorProcesses")) {
				convertPositiveInt(from, to, "removeOldEffectorProcesses-daysToKeep", false, 30, fromForm);
				convertPositiveInt(from, to, "removeOldEffectorProcesses-waitingPreviewHoursToKeep", false, 24, fromForm);
			}
			convertBoolean(from, to, "removeOldProcessStates", true, fromForm);
			convertBoolean(from, to, "cleanupItemTracker", false, fromForm);
			return true;
		} catch (InvalidParamException e) {
			StructureMaintenanceManager.logger.error("could not process maintenance params; exception for {}: {}", e.getKey(), e.getMessage());
			return false;
		}
	}

	/**
	 * Matching is exact and case-sensitive, so "TRUE" or "1" falls back to defaultValue just like
	 * a missing key.
	 */
	private static boolean getBoolean(Map<String, String> params, String key, boolean defaultValue) {
		String rawValue = params.get(key);
		if ("true".equals(rawValue))
			return true;
		if ("false".equals(rawValue))
			return false;
		return defaultValue;
	}

	/**
	 * Strict variant: the accepted range starts at 1.
	 */
	private static int getPositiveInt(Map<String, String> params, String key, int defaultValue) {
		return getPositiveInt(params, key, true, defaultValue);
	}

	/**
	 * The range is [1, Integer.MAX_VALUE] when strict and [0, Integer.MAX_VALUE] otherwise;
	 * whenever StructureMaintenanceManager.getInteger returns null for the raw text, defaultValue
	 * is used instead.
	 */
	private static int getPositiveInt(Map<String, String> params, String key, boolean strict, int defaultValue) {
		Integer value = StructureMaintenanceManager.getInteger(params.get(key), strict ? 1 : 0, Integer.MAX_VALUE);
		return value == null ? defaultValue : value;
	}

	/**
	 * Writes "true" or "false" for key into to, or throws; an exact boolean string is copied
	 * unchanged in both modes.
	 */
	private static void convertBoolean(Map<String, String> from, Map<String, String> to, String key, boolean defaultValue, boolean fromForm)
			throws InvalidParamException
	{
		String rawValue = from.get(key);
		if ("true".equals(rawValue) || "false".equals(rawValue)) {
			to.put(key, rawValue);
		} else if (fromForm) {
			if (rawValue != null) {
				throw new InvalidParamException("Cannot convert value " + rawValue + " to boolean", key);
			} else {
				// checkboxes! unchecked checkboxes do not get stored in the map.
				to.put(key, "false");
			}
		} else {
			// Outside form mode, a missing or unrecognized value silently becomes the default.
			to.put(key, String.valueOf(defaultValue));
		}
	}

	/**
	 * Strict variant: requires a value of at least 1.
	 */
	private static void convertPositiveInt(Map<String, String> from, Map<String, String> to, String key, int defaultValue, boolean fromForm)
			throws InvalidParamException
	{
		convertPositiveInt(from, to, key, true, defaultValue, fromForm);
	}

	/**
	 * Stores the raw text itself rather than a reformatted number, so "+7" is kept as "+7".
	 */
	private static void convertPositiveInt(Map<String, String> from, Map<String, String> to, String key, boolean strict, int defaultValue,
			boolean fromForm) throws InvalidParamException
	{
		String rawValue = from.get(key);
		try {
			// A null, non-numeric or out-of-int-range value makes parseInt throw
			// NumberFormatException, which joins the too-small case below. The threshold is above
			// 0 when strict and above -1 otherwise, so "0" passes only non-strict.
			if (Integer.parseInt(rawValue) > (strict ? 0 : -1)) {
				to.put(key, rawValue);
				return;
			}
		} catch (NumberFormatException e) {
			// ignore, handled below
		}
		// Example: a strict key holding "0" from a form throws, while the same value from a
		// non-form map is replaced by defaultValue, such as 5 for removeOldBackups-minFilesToKeep.
		if (fromForm) {
			throw new InvalidParamException("Cannot convert value " + rawValue + " to positive int", key);
		} else {
			to.put(key, String.valueOf(defaultValue));
		}
	}

	/**
	 * Affects every ReindexHistoryTask already handed out by createTasks, since they all hold
	 * myStopped.
	 */
	public void setStopped() {
		myStopped.set(true);
	}
}
