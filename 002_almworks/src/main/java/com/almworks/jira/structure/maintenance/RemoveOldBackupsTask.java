/*
 * Deletes old Structure backup files from the JIRA export directory while honouring both a minimum
 * count and a minimum age. getFilesToDelete considers regular files matching BackupTask.REGEX. A
 * file may go only if more than the minimum count exist and the time parsed from its name is older
 * than the day limit. Each chosen file gets up to five delete attempts, with a one-second pause
 * after each failure. run returns false if any file remains.
 */
package com.almworks.jira.structure.maintenance;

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
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.RegexFileFilter;

class RemoveOldBackupsTask implements StructureMaintenanceTask {
  /**
   * The product 86,400,000 fits in int, so computing it before widening to long is exact.
   */
  private static final long DAY = 24 * 60 * 60 * 1000;
  static final String KEY = "removeOldBackups";
  static final String MIN_FILES_TO_KEEP = KEY + "-minFilesToKeep";
  static final String MIN_DAYS_TO_KEEP = KEY + "-minDaysToKeep";
  static final int DEFAULT_FILES_TO_KEEP = 5;
  static final int DEFAULT_DAYS_TO_KEEP = 15;
  private static final int MAX_DELETE_ATTEMPTS = 5;

  private final JiraHome myJiraHome;
  private final int myMinFiles;
  private final int myMinDays;

  public RemoveOldBackupsTask(JiraHome jiraHome, int minFiles, int minDays) {
    myJiraHome = jiraHome;
    myMinFiles = minFiles;
    myMinDays = minDays;
  }

  @Override
  public String toString() {
    return "remove old backups task";
  }

  @Override
  public boolean run() throws Exception {
    File dir = myJiraHome.getExportDirectory();
    if (dir == null) {
      logger.warn(this + ": cannot retrieve JIRA export directory, exiting");
      return false;
    }

    logger.info(this + ": minimum files to keep is " + myMinFiles);
    logger.info(this + ": minimum days to keep files is " + myMinDays);

    // This check comes after the directory lookup, so a missing directory returns false before bad
    // parameters can throw.
    if (myMinDays <= 0 || myMinFiles <= 0) throw new IllegalArgumentException("both task parameters must be positive numbers");

    List<File> files = getFilesToDelete(dir);

    if (files.isEmpty()) {
      logger.info(this + ": no files to delete found");
      return true;
    } else {
      logger.info(this + ": trying to delete " + files.size() + " files");
    }

    boolean overallSuccess = true;
    for (File f : files) {
      boolean success = false;
      for (int attempt = 0; attempt < MAX_DELETE_ATTEMPTS; attempt++) {
        success = f.delete();
        if (success) {
          break;
        }
        // A file that never deletes costs five attempts and about five seconds of sleep before it
        // is reported.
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

    // listFiles yields null when the path cannot be listed as a directory. Null, or no more files
    // than must be kept, means nothing is deleted.
    if (allFiles == null || allFiles.length <= myMinFiles) return Collections.emptyList();

    int filesToDelete = allFiles.length - myMinFiles;

    List<File> oldFiles = getOldFiles(allFiles);

    // Example: with 8 backups and a minimum of 5, at most 3 may go. If only 2 are old enough, both
    // go; if 4 are old, the first 3 in AGE_COMPARATOR order go.
    if (oldFiles.size() <= filesToDelete) return oldFiles;

    Collections.sort(oldFiles, BackupTask.AGE_COMPARATOR);

    return oldFiles.subList(0, filesToDelete);
  }

  private File[] getAllMaintenanceBackups(File dir) {
    List<IOFileFilter> filters = new ArrayList<IOFileFilter>();
    filters.add(new RegexFileFilter(BackupTask.REGEX));
    filters.add(FileFileFilter.FILE);

    FileFilter filter = new AndFileFilter(filters);
    File[] files = dir.listFiles(filter);
    return files;
  }

  private List<File> getOldFiles(File[] files) {
    long latestDeleteTime = System.currentTimeMillis() - myMinDays * DAY;

    List<File> oldFiles = new ArrayList<File>();

    // The quoted literal must match the start of the name. parse ignores any text after the
    // minutes, such as an extension. The time is read in the JVM default time zone.
    DateFormat format = new SimpleDateFormat("'structure'-yyyyMMdd-HHmm", Locale.US);

    for (int i = 0; i < files.length; i++) {
      File f = files[i];

      long time;
      try {
        // Lowercasing lets a name whose prefix differs only in letter case still match the
        // literal.
        String fileName = f.getName().toLowerCase(Locale.ROOT);
        time = format.parse(fileName).getTime();
      } catch (ParseException e) {
        // A name that cannot be parsed is never counted as old, so such a file is never deleted
        // here, yet it still counts toward the files kept.
        logger.warn(this + ": could not parse a file name " + f, e);
        continue;
      }

      if (time < latestDeleteTime) {
        oldFiles.add(f);
      }
    }

    return oldFiles;
  }
}
