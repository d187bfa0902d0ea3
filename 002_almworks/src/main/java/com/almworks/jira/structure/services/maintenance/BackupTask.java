/*
 * Writes a zipped backup of Structure data into JIRA's export directory under a name built from
 * the current time, with or without history. run builds the base name from the minute of the call
 * and looks for a free file name by trying the bare name and then suffixes -1 to -9. It gives up
 * with false if all ten names are taken. Otherwise it configures a backup operation from the
 * manager and runs it. REGEX and AGE_COMPARATOR follow the same naming scheme, so callers can
 * recognise backup files and order them oldest first.
 */
package com.almworks.jira.structure.services.maintenance;

import com.almworks.jira.structure.api.backup.BackupOperation;
import com.almworks.jira.structure.api.backup.StructureBackupManager;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

class BackupTask implements StructureMaintenanceTask {
  /**
   * Highest suffix tried, so at most ten backups fit in one minute: the bare name plus -1 through
   * -9.
   */
  private static final int MAX_SUFFIX = 9;

  static final String KEY = "backup";
  static final String SAVE_HISTORY = "backup-saveHistory";
  static final boolean DEFAULT_SAVE_HISTORY = true;

  /**
   * The quoted word is a literal, so the output is structure- followed by eight date digits, a
   * dash and four time digits, which REGEX matches with or without a one-digit suffix.
   */
  static final String DATE_FORMAT_STRING = "'structure'-yyyyMMdd-HHmm";
  static final Pattern REGEX = Pattern.compile("^structure-\\d{8}-\\d{4}(-\\d)?\\.zip$");

  /**
   * Name order equals age order because the timestamp is fixed width and most significant first; a
   * suffixed name such as ...-HHmm-1 sorts after ...-HHmm because the shorter name is its prefix.
   */
  static final Comparator<File> AGE_COMPARATOR = new Comparator<File>() {
    @Override
    public int compare(File o1, File o2) {
      String name1 = FilenameUtils.removeExtension(o1.getName());
      String name2 = FilenameUtils.removeExtension(o2.getName());
      return name1.compareToIgnoreCase(name2);
    }
  };

  private final StructureBackupManager myStructureBackupManager;
  private final JiraHome myJiraHome;
  private final boolean mySaveHistory;

  public BackupTask(StructureBackupManager structureBackupManager, JiraHome jiraHome, boolean saveHistory) {
    myStructureBackupManager = structureBackupManager;
    myJiraHome = jiraHome;
    mySaveHistory = saveHistory;
  }

  public String toString() {
    return "backup task";
  }

  public boolean run() throws Exception {
    logger.info(this + ": include history is " + (mySaveHistory ? "on" : "off"));
    boolean saveHistory = mySaveHistory;
    boolean success = true;
    File dir = myJiraHome.getExportDirectory();
    if (dir == null) {
      logger.warn(this + ": cannot retrieve JIRA export directory, exiting");
      return false;
    }
    // The fixed locale keeps the formatted name independent of the server's default locale.
    DateFormat format = new SimpleDateFormat(DATE_FORMAT_STRING, Locale.US);
    String fileName = format.format(new Date());
    File file = new File(dir, fileName + ".zip");
    // The loop stops at the first name that does not exist, or after trying -9.
    for (int i = 1; file.exists() && i <= MAX_SUFFIX; i++) {
      file = new File(dir, fileName + '-' + i + ".zip");
    }
    if (file.exists()) {
      logger.error(this + ": could not create a backup file " + file.getName() + " -- a file with this name already exists");
      return false;
    }

    BackupOperation backup = myStructureBackupManager.backup()
      .setBackupHistory(saveHistory)
      .setFile(file)
      .setUseZip(true);
    backup.backup();
    return success;
  }
}
