/*
 * Writes a zipped backup of Structure data into the host's export directory under a time-stamped
 * name. It picks the first free name among the base name and up to nine numbered variants. The
 * name pattern and the comparator let other code recognise these files and order them by age.
 */
package com.almworks.jira.structure.maintenance;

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
  /* highest numeric suffix tried when a backup file with the same name already exists */
  private static final int MAX_SUFFIX = 9;

  static final String KEY = "backup";
  static final String SAVE_HISTORY = "backup-saveHistory";
  static final boolean DEFAULT_SAVE_HISTORY = true;
  /**
   * The quoted literal keeps "structure" out of date parsing. The fixed-width digit fields make
   * name order match time order.
   */
  static final String DATE_FORMAT_STRING = "'structure'-yyyyMMdd-HHmm";
  /**
   * Accepts the base name or one with a single-digit suffix, which matches the names that
   * MAX_SUFFIX allows run() to create.
   */
  static final Pattern REGEX = Pattern.compile("^structure-\\d{8}-\\d{4}(-\\d)?\\.zip$");
  static final Comparator<File> AGE_COMPARATOR = new Comparator<File>() {
    @Override
    public int compare(File o1, File o2) {
      String name1 = FilenameUtils.removeExtension(o1.getName());
      String name2 = FilenameUtils.removeExtension(o2.getName());
      // Compares names without the ".zip" extension and ignores case. A base name sorts before its
      // "-1" variant because it is a prefix of it.
      return name1.compareToIgnoreCase(name2);
    }
  };

  private final StructureBackupManager myStructureBackupManager;
  private final JiraHome myJiraHome;
  private final boolean mySaveHistory;
  
  public BackupTask(StructureBackupManager structureBackupManager, JiraHome jiraHome, boolean saveHistory) {
    myStructureBackupManager = structureBackupManager;
    myJiraHome = jiraHome;
    this.mySaveHistory = saveHistory;
  }

  @Override
  public String toString() {
    return "backup task";
  }

  @Override
  public boolean run() throws Exception {
    logger.info(this + ": include history is " + (mySaveHistory ? "on" : "off"));
    boolean result = true;
    boolean saveHistory = mySaveHistory;

    File dir = myJiraHome.getExportDirectory();
    // Returns false and writes nothing if the export directory cannot be found.
    if (dir == null) {
      logger.warn(this + ": cannot retrieve JIRA export directory, exiting");
      return false;
    }

    // prepare a filename...
    DateFormat format = new SimpleDateFormat(DATE_FORMAT_STRING, Locale.US);
    String fileName = format.format(new Date());
    File file = new File(dir, fileName + ".zip");
    int i = 1;
    // Tries "-1" through "-9" in turn. If even the "-9" file exists, the check below gives up.
    while(file.exists() && i <= MAX_SUFFIX) {
      file = new File(dir, fileName + '-' + i + ".zip");
      i++;
    }
    if (file.exists()) {
      logger.error(this + ": could not create a backup file " + file.getName() + " -- a file with this name already exists");
      return false;
    }

    // History is included only when the task was built with saveHistory set. The output is always
    // a zip file.
    BackupOperation backup = myStructureBackupManager.backup()
        .setBackupHistory(saveHistory)
        .setFile(file)
        .setUseZip(true);
    backup.backup();

    return result;
  }
}
