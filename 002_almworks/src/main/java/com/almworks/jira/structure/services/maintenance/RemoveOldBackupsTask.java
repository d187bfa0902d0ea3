/*
 * Deletes old Structure backup files from the JIRA export directory. It lists the regular files
 * whose names match the backup pattern and reads a timestamp from each name. Files older than the
 * minimum number of days become candidates. Only as many are deleted as still leave at least the
 * minimum number of backups in place.
 */
package com.almworks.jira.structure.services.maintenance;

import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.FileFilter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.FileFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

/**
 * <ul>
 *     <li>scans the backup directory (setup on JIRA export files)</li>
 *     <li>finds all the structure backups</li>
 *     <li>will not delete more than {@link #myMinDays} days old files if this leaves less than {@link #myMinFiles}
 *     files intact</li>
 * </ul>
 */
class RemoveOldBackupsTask implements StructureMaintenanceTask {
  /**
   * Milliseconds in a day, 86,400,000; the int product fits before it is widened to long.
   */
  private static final long DAY = 1000 * 60 * 60 * 24;

  static final String KEY = "removeOldBackups";

  static final String MIN_FILES_TO_KEEP = "removeOldBackups-minFilesToKeep";
  static final String MIN_DAYS_TO_KEEP = "removeOldBackups-minDaysToKeep";
  static final int DEFAULT_FILES_TO_KEEP = 5;
  static final int DEFAULT_DAYS_TO_KEEP = 15;

  private final JiraHome myJiraHome;

  private final int myMinFiles;
  private final int myMinDays;

  private static final int MAX_DELETE_ATTEMPTS = 5;

  public RemoveOldBackupsTask(JiraHome jiraHome, int minFiles, int minDays) {
    myJiraHome = jiraHome;
    myMinFiles = minFiles;
    myMinDays = minDays;
  }

  public String toString() {
    return "remove old backups task";
  }

  public boolean run() throws Exception {
    final File dir = myJiraHome.getExportDirectory();
    if (dir == null) {
      logger.warn(this + ": cannot retrieve JIRA export directory, exiting");
      return false;
    }
    logger.info(this + ": minimum files to keep is " + myMinFiles);
    logger.info(this + ": minimum days to keep files is " + myMinDays);
    // Checked only after the export directory is found, so a missing directory returns false
    // before bad parameters are reported.
    if (myMinDays <= 0 || myMinFiles <= 0)
      throw new IllegalArgumentException("both task parameters must be positive numbers");
    final List<File> files = getFilesToDelete(dir);
    if (files.isEmpty()) {
      logger.info(this + ": no files to delete found");
      return true;
    }
    logger.info(this + ": trying to delete " + files.size() + " files");
    boolean success;
    boolean overallSuccess = true;
    for (File f : files) {
      success = false;
      // Each file gets up to five delete attempts with a one-second pause after every failure, so
      // a file that stays locked costs about five seconds. One failed file makes the result false
      // without stopping the rest.
      for (int attempt = 0; attempt < MAX_DELETE_ATTEMPTS; attempt++) {
        success = f.delete();
        if (success) break;
        Thread.sleep(1000);
      }
      if (!success) {
        logger.warn(this + ": could not delete " + f);
        overallSuccess = false;
      }
    }
    return overallSuccess;
  }

  private List<File> getFilesToDelete(File dir) throws ParseException {
    File[] allFiles = getAllMaintenanceBackups(dir);
    // listFiles gives null if the directory cannot be read. Example: with minFiles 5 and 7
    // backups, at most 2 may go; with 3 old candidates they are sorted by the backup age
    // comparator and the first 2 are returned.
    if (allFiles == null || allFiles.length <= myMinFiles) // not more than min files => delete nothing
      return Collections.emptyList();
    final int filesToDelete = allFiles.length - myMinFiles;
    List<File> oldFiles = getOldFiles(allFiles);
    if (oldFiles.size() <= filesToDelete) // no more candidates than may be deleted => delete all candidates
      return oldFiles;
    Collections.sort(oldFiles, BackupTask.AGE_COMPARATOR);
    return oldFiles.subList(0, filesToDelete);
  }

  private File[] getAllMaintenanceBackups(File dir) {
    List<FileFilter> filters = new ArrayList<FileFilter>();
    filters.add(new RegexFileFilter(BackupTask.REGEX));
    filters.add(FileFileFilter.FILE);
    final FileFilter filter = new AndFileFilter(filters);
    final File[] files = dir.listFiles(filter);
    return files;
  }

  private List<File> getOldFiles(File[] files) {
    // DAY is long, so the product does not overflow; for 15 days the cutoff is now minus
    // 1,296,000,000 ms.
    final long latestDeleteTime = System.currentTimeMillis() - myMinDays * DAY;
    List<File> oldFiles = new ArrayList<File>();
    final DateFormat format =
            new SimpleDateFormat("'structure'-yyyyMMdd-HHmm", Locale.US);
    for (int i = 0; i < files.length; i++) {
      long time;
      File f = files[i];
      try {
        final String fileName = f.getName().toLowerCase();
        time = format.parse(fileName).getTime();
      } catch (ParseException e) {
        logger.warn(this + ": could not parse a file name " + f, e);
        // A name that does not parse is skipped and so is never deleted.
        continue;
      }
      if (time < latestDeleteTime) {
        oldFiles.add(f);
      }
    }
    return oldFiles;
  }
}
