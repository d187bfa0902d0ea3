package com.almworks.jira.structure.util;

import com.almworks.jira.structure.api.StructureException;
import com.almworks.jira.structure.api.StructureManager;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.Iterators;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Information about sync process with context:
 * * sync label
 * * auto, one-time or full sync
 * * if not one-time sync, sync instance id
 * * structure id
 *
 */
public class SyncLogger {
  private final Logger myLog;
  private final SyncInstance mySync;
  private final StructureManager myManager;
  private final boolean myAuto;

  private final long myStartTime;

  public SyncLogger(Logger log, SyncInstance sync, StructureManager manager, boolean auto) {
    myLog = log;
    mySync = sync;
    myManager = manager;
    myAuto = auto;

    // Durations in infoFinished are measured from construction, not from the start of the sync.
    myStartTime = System.nanoTime();
  }

  /**
   * If logger is enabled for WARN level, log message with auto-generated sync prefix
   */
  public static void warn(
      Logger log, SyncInstance sync, StructureManager manager, boolean auto, Object... msgs)
  {
    // Skips building a SyncLogger when WARN is off. The instance method checks the level again.
    if (log.isWarnEnabled())
      new SyncLogger(log, sync, manager, auto).warn(msgs);
  }

  /**
   * If logger is enabled for WARN level, log message with auto-generated sync prefix
   */
  public static void warnException(
      Logger log, SyncInstance sync, StructureManager manager, boolean auto, @Nullable Throwable ex, Object... msgs)
  {
    if (log.isWarnEnabled())
      new SyncLogger(log, sync, manager, auto).warnException(ex, msgs);
  }

  /**
   * In debug mode, show warn message with exception, otherwise just warn message<br>
   * If logger is enabled for WARN level, log message with auto-generated sync prefix
   */
  public static void warnExceptionIfDebug(
      Logger log, SyncInstance sync, StructureManager manager, boolean auto, @Nullable Throwable ex, Object... msgs)
  {
    if (log.isWarnEnabled())
      new SyncLogger(log, sync, manager, auto).warnExceptionIfDebug(ex, msgs);
  }

  /**
   * true if this is one-time sync, false otherwise
   */
  public boolean isOneTimeSync() {
    // An instance id of 0 marks a one-time sync.
    return mySync.getInstanceId() == 0L;
  }

  /**
   * true if auto-sync, false otherwise
   */
  public boolean isAutoSync() {
    return myAuto;
  }

  /**
   * Write INFO message about finished sync: 'finished', success state and duration are added before 'msgs'.
   */
  public void infoFinished(boolean success, Object... msgs) {
    // A failure while building or writing the message must not escape into the code that finished
    // the sync.
    try {
      long finishTime = System.nanoTime();
      // System.nanoTime is monotonic, so wall-clock changes don't skew the duration. For example,
      // 2,500,000,000 ns / 1,000,000 gives 2500, logged as "2500ms.".
      long ms = (finishTime - myStartTime) / 1000000;
      // msgs is passed as one nested element and flattened after the fixed words.
      info("finished", success ? "successfully" : "with errors", "in", "" + ms + "ms." , msgs);
    } catch (Exception ignored) {
      // logging failures are ignored
    }
  }

  /**
   * If logger is enabled for INFO level, log message with auto-generated sync prefix
   */
  public void info(Object... msgs) {
    if (myLog.isInfoEnabled())
      myLog.info(createLogMessage(msgs));
  }

  /**
   * If logger is enabled for INFO level, log message with auto-generated sync prefix
   */
  public void infoException(Throwable e, Object... msgs) {
    if (myLog.isInfoEnabled())
      myLog.info(createLogMessage(msgs), e);
  }

  /**
   * If logger is enabled for DEBUG level, log message with auto-generated sync prefix
   */
  public void debug(Object... msgs) {
    if (myLog.isDebugEnabled())
      myLog.debug(createLogMessage(msgs));
  }

  /**
   * If logger is enabled for DEBUG level, log message with auto-generated sync prefix
   */
  public void debugException(@Nullable Throwable ex, Object... msgs) {
    if (myLog.isDebugEnabled()) {
      if (ex != null)
        myLog.debug(createLogMessage(msgs), ex);
      else
        myLog.debug(createLogMessage(msgs));
    }
  }

  /**
   * If logger is enabled for WARN level, log message with auto-generated sync prefix
   */
  public void warn(Object... msgs) {
    if (myLog.isWarnEnabled())
      myLog.warn(createLogMessage(msgs));
  }

  /**
   * If logger is enabled for WARN level, log message with auto-generated sync prefix
   */
  public void warnException(@Nullable Throwable ex, Object... msgs) {
    if (myLog.isWarnEnabled()) {
      if (ex != null)
        myLog.warn(createLogMessage(msgs), ex);
      else
        myLog.warn(createLogMessage(msgs));
    }
  }

  /**
   * In debug mode, show warn message with exception, otherwise just warn message<br>
   * If logger is enabled for WARN level, log message with auto-generated sync prefix
   */
  public void warnExceptionIfDebug(@Nullable Throwable ex, Object... msgs) {
    if (myLog.isWarnEnabled()) {
      // The full stack trace is logged only when DEBUG is also on. Otherwise only the exception
      // message is appended.
      if (myLog.isDebugEnabled())
        warnException(ex, msgs);
      else
        if (ex != null) warn(msgs, ex.getMessage());
        else warn(msgs);
    }
  }

  /**
   * If logger is enabled for ERROR level, log message with auto-generated sync prefix
   */
  public void error(Object... msgs) {
    if (myLog.isErrorEnabled())
      myLog.error(createLogMessage(msgs));
  }

  /**
   * If logger is enabled for ERROR level, log message with auto-generated sync prefix
   */
  public void errorException(@Nullable Throwable e, Object... msgs) {
    if (myLog.isErrorEnabled()) {
      if (e != null)
        myLog.error(createLogMessage(msgs), e);
      else
        myLog.error(createLogMessage(msgs));
    }
  }

  /**
   * Prepares log message: sync prefix followed by your msgs
   */
  @NotNull
  public String createLogMessage(Object... msgs) {
    StringBuilder msgBuilder = getSyncMessagesPrefix();
    appendLogMessages(msgBuilder, msgs);
    return msgBuilder.toString();
  }

  /**
   * Append log messages, adding ' ' before each one unless it is a single punctuation character like ':' or ','.
   * Nested arrays are appended recursively
   */
  private static void appendLogMessages(StringBuilder sb, Object... msgs) {
    // A null msgs array adds nothing, leaving only the prefix. A null element is appended as "
    // null".
    if (msgs != null) {
      for (Object msg : msgs) {
        // Object[] elements are flattened recursively, which lets callers pass varargs through.
        // Primitive arrays are not Object[] and are appended through toString.
        if (msg instanceof Object[])
          appendLogMessages(sb, (Object[]) msg);
        else {
          if (!isNoSpaceBefore(msg))
            sb.append(' ');
          sb.append(msg);
        }
      }
    }
  }

  /**
   * true if message is a single "other punctuation" character (no need to add space before it)
   */
  private static boolean isNoSpaceBefore(Object msg) {
    char c = (msg instanceof Character) ? ((Character)msg).charValue() : (msg instanceof String && ((String)msg).length() == 1) ? ((String)msg).charAt(0) : '\0';
    // Type 24 is Character.OTHER_PUNCTUATION, covering ',', ':', '.', ';', '!' and '?'. Any null,
    // multi-character or non-string value maps to '\0' (a control character), so it always gets a
    // leading space.
    return Character.getType(c) == 24;
  }

  /**
   * Sync log prefix
   */
  public StringBuilder getSyncMessagesPrefix() {
    StringBuilder res = new StringBuilder();

    String syncLabel = mySync.getSynchronizer().getDescriptor().getLabel();
    // A null or empty label falls back to the synchronizer's class name, so the prefix never
    // starts blank.
    if (syncLabel == null || syncLabel.isEmpty())
      syncLabel = mySync.getSynchronizer().getClass().getName();

    long syncId = mySync.getInstanceId();
    boolean oneTime = isOneTimeSync();

    res
        .append(syncLabel)
        .append(myAuto ? " autosync" : (oneTime ? " one-time sync" : " full sync"));

    // The id is appended for auto and full syncs, e.g. "Label autosync #5 for structure ".
    if (!oneTime)
      res.append(" #").append(syncId);

    res.append(" for structure ");

    return StructureUtil.appendDebugStructureString(res, mySync.getStructureId(), myManager);
  }

  /**
   * Returns "(null)" if no such username
   */
  @NotNull
  public String username() {
    String userKey = mySync.getUserKey();
    String userName = StructureUtil.getUserNameByKey(userKey);
    return userName == null ? "(null)" : userName;
  }

  @NotNull
  public String issue(Long issueId) {
    // With DEBUG on, the detailed debug string is used. Otherwise only the key is shown, or the id
    // if no key is found.
    if (myLog.isDebugEnabled())
      return StructureUtil.getDebugIssueString(issueId);
    else {
      if (issueId == null) return "null";
      String s = StructureUtil.getDebugIssueKey(issueId);
      return s != null ? s : String.valueOf(issueId);
    }
  }

  @NotNull
  public String issue(@Nullable Issue issue) {
    if (myLog.isDebugEnabled())
      return StructureUtil.getDebugIssueString(issue);
    else {
      if (issue == null) return "null";
      String s = issue.getKey();
      // Without a key, the id is shown with a "#" prefix, e.g. "#10001".
      return s != null ? s : "#" + issue.getId();
    }
  }

  @NotNull
  public String issues(@Nullable Iterable<? extends Issue> issues) {
    if (issues == null) return "null";
    StringBuilder sb = new StringBuilder("[");
    // The first separator is "" and every later one is ", ". Three issues give "[A, B, C]", and
    // none give "[]".
    Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(", "));
    for (Issue issue : issues) {
      sb.append(sep.next()).append(issue(issue));
    }
    return sb.append("]").toString();
  }

  @NotNull
  public String structure(long structureId) {
    return StructureUtil.getDebugStructureString(structureId, myManager);
  }

  public Object selectBySyncMode(Object ifAuto, Object ifResync, Object ifOneTime) {
    // Same precedence as the prefix: auto first, then one-time (id 0), else full resync.
    return myAuto ? ifAuto : (isOneTimeSync() ? ifOneTime : ifResync);
  }

  public void warnStructureException(StructureException e) {
    switch (e.getError()) {
    // Every error code not listed below falls here, whatever its position in the switch.
    default:
      warnExceptionIfDebug(e, "encountered a problem");
      break;

    case STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE:
      warn("cannot run because the structure does not exist or is not accessible for user", username());
      break;

    case FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS:
      // The id is boxed to pick the issue(Long) overload.
      warn("Error while synchronizing issue", issue(Long.valueOf(e.getIssue())), ":", e.getProblemDetails());
      break;

    case STRUCTURE_EDIT_DENIED:
      warn("cannot run under user", username(), "because he or she does not have permissions to edit the structure");
      break;

    case STRUCTURE_PLUGIN_ACCESS_DENIED:
      // ':' is other punctuation, so it attaches to the user name with no space.
      warn("cannot run under", username(), ':', "Structure plugin is not enabled for this user");
      break;
    }
  }
}
