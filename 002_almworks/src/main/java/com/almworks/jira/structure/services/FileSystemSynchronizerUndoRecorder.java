/*
 * Queues undo records of synchronizer actions in memory and has a scheduled job append them as
 * text to numbered undo log files under structure/syncundo in the JIRA home. recordUndo only adds
 * to the queue and triggers the starter, which schedules the dump job. Each dump run filters the
 * directory down to log files and deletes old ones by age. It then drains the queue into the
 * newest file, opening a new file once the size threshold is passed. The queue is the only state
 * shared between callers and the job, and every access to it locks on the queue itself.
 */
package com.almworks.jira.structure.services;

import com.almworks.jira.structure.api.job.StructureJobException;
import com.almworks.jira.structure.api.job.StructureJobManager;
import com.almworks.jira.structure.api.job.SystemStructureJob;
import com.almworks.jira.structure.util.Starter;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.config.util.JiraHome;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Saves synchronizer actions into text files in /structure/syncundo directory.
 * Set system property structure.syncundo.interval to -1 to disable this functionality.
 */
public class FileSystemSynchronizerUndoRecorder implements SynchronizerUndoRecorder {
  private static final Logger logger = LoggerFactory.getLogger(FileSystemSynchronizerUndoRecorder.class);

  private static final String STRUCTURE_DIRECTORY = "structure";
  private static final String SYNCUNDO_DIRECTORY = "syncundo";
  /**
   * A zero or negative interval disables both recording and the dump job.
   */
  private static final long DUMP_LOG_INTERVAL = Util.lv(System.getProperty("structure.syncundo.interval"), 30000);
  /**
   * Given in days and converted to milliseconds: 30 days gives 30 × 86400000 = 2,592,000,000 ms.
   */
  private static final long MAX_UNDO_FILE_AGE = Util.lv(System.getProperty("structure.syncundo.maxdays"), 30) * 86400000L;
  /**
   * Size after which the next entry starts a new file. It is compared with the file's length in
   * bytes plus the characters written during this run.
   */
  private static final long FILE_ROLLOVER_THRESHOLD = Util.lv(System.getProperty("structure.syncundo.maxsize"), 10*1000*1000);
  private static final String NEWLINE = getNewLine();

  private static String getNewLine() {
    final String str = System.getProperty("line.separator");
    if (str == null || str.length() <= 0)
      return "\n";
    return str;
  }

  /**
   * Five-digit zero padding makes name order equal index order, which matters because
   * removeOutdatedFiles walks the files in sorted name order. NAME_PATTERN accepts any number of
   * digits.
   */
  private static final Pattern NAME_PATTERN = Pattern.compile("undo([0-9]+)\\.log");
  private static final String NAME_FORMAT = "undo%05d.log";

  private static final DateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);

  private final File myStructureDir;
  private final StructureJobManager myJobManager;
  private final Starter myStarter = new Starter("FileSystemSynchronizerUndoRecorder") {
    @Override
    protected void doStart() {
      start0();
    }
  };

  /**
   * FIFO of entries not yet written. Producers append at the tail, and the dump job takes entries
   * from the head and puts failed ones back at the head.
   */
  private final LinkedList<UndoLogEntry> myPendingEntries = new LinkedList<UndoLogEntry>();

  public FileSystemSynchronizerUndoRecorder(JiraHome jiraHome, StructureJobManager jobManager) {
    myStructureDir = new File(jiraHome.getHome(), STRUCTURE_DIRECTORY);
    myJobManager = jobManager;
  }

  public String toString() {
    return "FileSystemSynchronizerUndoRecorder";
  }

  @Override
  public void recordUndo(List<String> description, @NotNull List<String> actions) {
    // Entries with no actions are dropped because they would print nothing; a null description
    // becomes an empty one.
    if (DUMP_LOG_INTERVAL <= 0) // disabled
      return;
    if (description == null)
      description = Collections.emptyList();
    if (actions == null || actions.isEmpty())
      return;
    synchronized (myPendingEntries) {
      myPendingEntries.add(new UndoLogEntry(description, actions));
    }
    // The dump job is scheduled only through this call, so a recorder that never records schedules
    // nothing.
    myStarter.start();
  }

  private void start0() {
    if (DUMP_LOG_INTERVAL <= 0) // disabled
      return;
    try {
      myJobManager.schedule(1000L, DUMP_LOG_INTERVAL, new SystemStructureJob() {
        @Override
        protected void doJob() throws Exception {
          dumpLog();
        }
      });
    } catch (StructureJobException e) {
      logger.warn("cannot start " + this + ": undo log for synchronizer actions will not be updated");
    }
  }

  /**
   * The emptiness check comes first so an idle run touches no files. The lock is released before
   * disk work, so recordUndo is not blocked by file IO.
   */
  private void dumpLog() {
    synchronized (myPendingEntries) {
      if (myPendingEntries.isEmpty())
        return;
    }
    File dir = getUndoDirectory();
    if (dir == null)
      return;
    List<File> files = getDirectoryContents(dir);
    if (files == null)
      return;
    // Filtering must come before removal so that only undo logs are deleted. The newest log,
    // chosen by index, is kept and appended to.
    File lastFile = filterLogFilesAndGetLastFile(files);
    removeOutdatedFiles(files, lastFile);
    writeEntries(dir, lastFile);
  }

  private void writeEntries(File dir, File lastFile) {
    File currentFile = lastFile;
    // Example: the last file is undo00007.log at 9,990,000 bytes and the threshold is 10,000,000.
    // The next entry still goes there, and once the length passes the threshold, the following
    // entry opens undo00008.log, or a higher number if that name exists. With no log file the
    // index starts at 0, so the first file is undo00001.log.
    int currentIndex = currentFile == null ? 0 : getFileIndex(currentFile);
    // A last file that is no longer a regular file keeps its index for numbering but is not
    // written to.
    if (currentFile != null && !currentFile.isFile())
      currentFile = null;
    long fileLength = currentFile == null ? 0 : currentFile.length();
    FileOutputStream fos = null;
    PrintWriter pw = null;
    try {
      for (UndoLogEntry nextEntry = getNextEntry(); nextEntry != null; nextEntry = getNextEntry()) {
        boolean success = false;
        try {
          if (currentFile == null || fileLength > FILE_ROLLOVER_THRESHOLD) {
            // The old writer is closed before switching so its buffered text reaches the previous
            // file.
            if (pw != null) {
              pw.close();
              pw = null;
            }
            if (fos != null) {
              IOUtils.closeQuietly(fos);
              fos = null;
            }
            do {
              currentFile = new File(dir, String.format(NAME_FORMAT, ++currentIndex));
            } while (currentFile.exists());
            fileLength = 0;
          }
          if (pw == null) {
            // Append mode keeps the text already in the file.
            fos = new FileOutputStream(currentFile, true);
            pw = new PrintWriter(new OutputStreamWriter(fos, "UTF-8"));
          }
          fileLength += printEntry(pw, nextEntry);
          success = true;
        } finally {
          // If opening or writing throws, the entry goes back to the queue head, so it keeps its
          // place and the next run retries it. An IOException then ends this run.
          if (!success) {
            pushBackEntry(nextEntry);
          }
        }
      }
    } catch (IOException e) {
      logger.warn(this + ": error writing undo log for synchronizer", e);
    } finally {
      // Closing the PrintWriter flushes it and closes the stream beneath it; the quiet close of
      // fos covers the case where the writer was never created.
      if (pw != null) {
        pw.close();
      }
      IOUtils.closeQuietly(fos);
    }
  }

  /**
   * Writes one block: a "# " line with the entry's creation time, a "# " line for each description
   * line, one line per action, then a blank line. Returns the block's character count, which feeds
   * the rollover check.
   */
  private long printEntry(Writer out, UndoLogEntry entry) throws IOException {
    if (entry.myActions == null || entry.myActions.isEmpty())
      return 0;
    StringBuilder builder = new StringBuilder(200);
    builder.append("# ").append(DATE_FORMAT.format(new Date(entry.myTimestamp))).append(NEWLINE);
    if (entry.myDescription != null)
      for (String s : entry.myDescription)
        builder.append("# ").append(s).append(NEWLINE);
    for (String s : entry.myActions)
      builder.append(s).append(NEWLINE);
    builder.append(NEWLINE);
    out.append(builder);
    return builder.length();
  }

  private void pushBackEntry(UndoLogEntry entry) {
    if (entry == null)
      return;
    synchronized (myPendingEntries) {
      myPendingEntries.addFirst(entry);
    }
  }

  /**
   * Walks the files from the smallest name and deletes those older than MAX_UNDO_FILE_AGE. It
   * stops at the first file that is recent enough, at the first failed delete, or at the last
   * file, which is never deleted. Deleted files are also removed from the list.
   */
  private void removeOutdatedFiles(List<File> files, File lastFile) {
    long now = System.currentTimeMillis();
    for (Iterator<File> it = files.iterator(); it.hasNext(); ) {
      File file = it.next();
      if (Util.equals(file.getName(), lastFile == null ? null : lastFile.getName()))
        break;
      long age = now - file.lastModified();
      if (age <= MAX_UNDO_FILE_AGE || !file.delete())
        break;
      it.remove();
    }
  }

  private List<File> getDirectoryContents(File dir) {
    File[] fileArray = dir.listFiles();
    if (fileArray == null)
      return null;
    ArrayList<File> sorted = new ArrayList<File>(Arrays.asList(fileArray));
    // File ordering compares path names, which within one directory gives name order.
    Collections.sort(sorted);
    return sorted;
  }

  private File filterLogFilesAndGetLastFile(List<File> files) {
    int lastIndex = -1;
    File lastFile = null;
    for (Iterator<File> it = files.iterator(); it.hasNext(); ) {
      File file = it.next();
      // Non-files and names that do not match NAME_PATTERN are dropped. Among the rest, the
      // highest index wins, not the last file in sort order.
      int fileIndex = file.isFile() ? getFileIndex(file) : -1;
      if (fileIndex < 0) {
        it.remove();
      } else if (fileIndex > lastIndex) {
        lastFile = file;
        lastIndex = fileIndex;
      }
    }
    return lastFile;
  }

  private int getFileIndex(File f) {
    String name = f.getName();
    if (name == null)
      return -1;
    Matcher matcher = NAME_PATTERN.matcher(name);
    if (matcher.matches()) {
      try {
        // A digit run too long for an int throws here, and the file then counts as not a log file.
        return Integer.parseInt(matcher.group(1));
      } catch (NumberFormatException ignored) {
      }
    }
    return -1;
  }

  private File getUndoDirectory() {
    // The structure directory itself is not created here. Without it nothing is written this run,
    // and the entries stay queued.
    if (!myStructureDir.isDirectory())
      return null;
    File dir = new File(myStructureDir, SYNCUNDO_DIRECTORY);
    if (!dir.isDirectory()) {
      try {
        dir.mkdir();
      } catch (Exception ignored) {
      }
    }
    // Checked again after mkdir because creation can fail without an exception, or the path can
    // already exist as a file.
    if (!dir.isDirectory()) {
      logger.warn(this + " cannot write undo log for synchronizers: " + dir + " not a directory");
      return null;
    }
    return dir;
  }

  public UndoLogEntry getNextEntry() {
    synchronized (myPendingEntries) {
      return myPendingEntries.isEmpty() ? null : myPendingEntries.removeFirst();
    }
  }

  private class UndoLogEntry {
    /**
     * The time is taken when the action is recorded, not when the entry is written.
     */
    private final long myTimestamp = System.currentTimeMillis();
    private final List<String> myDescription;
    private final List<String> myActions;

    public UndoLogEntry(List<String> description, List<String> actions) {
      myDescription = description;
      myActions = actions;
    }
  }
}
