/*
 * Builds and writes log lines for one sync run, with a changeable prefix in front of each, and
 * turns issues, rows, forests, structures and users into readable text. One instance per thread is
 * installed with set and read back with get, which the static level checks also use. Callers nest
 * prefixes by pairing pushPrefix with popPrefix. Each logging method checks the level first, so
 * createLogMessage does its string work only when the line will be written. Row and item renderers
 * look rows up in the RowManager and print a "<missing row N>" marker when a row cannot be found.
 */
package com.almworks.jira.structure.api.sync.util;

import com.almworks.integers.LongIterable;
import com.almworks.integers.LongIterator;
import com.almworks.jira.structure.api.auth.StructureAuth;
import com.almworks.jira.structure.api.error.StructureError;
import com.almworks.jira.structure.api.error.StructureErrors;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.forest.item.ItemForest;
import com.almworks.jira.structure.api.forest.raw.Forest;
import com.almworks.jira.structure.api.item.CoreIdentities;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.row.MissingRowException;
import com.almworks.jira.structure.api.row.RowManager;
import com.almworks.jira.structure.api.structure.StructureManager;
import com.almworks.jira.structure.api.sync.StructureSynchronizer;
import com.almworks.jira.structure.api.sync.SyncInstance;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.annotations.Internal;
import com.atlassian.jira.issue.Issue;
import com.google.common.collect.Iterators;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

import javax.annotation.concurrent.NotThreadSafe;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Structure sync logger object that adds a prefix to every log message.
 */
@NotThreadSafe
public class SyncLogger {
  /**
   * Holds the logger for the current thread; get throws until set has stored one on that thread.
   */
  private static final ThreadLocal<SyncLogger> SYNC_LOGGER_THREAD_LOCAL = new ThreadLocal<SyncLogger>();

  /**
   * Null when the logger is not bound to a sync instance
   */
  @Nullable
  private final SyncInstance mySync;
  private final StructureManager myStructureManager;
  private final RowManager myRowManager;
  /**
   * True for autosync; both defaultPrefix and selectBySyncMode let this win over the one-time
   * check.
   */
  private final boolean myAuto;

  /**
   * Can be replaced by setLogger; every level check and output call reads the current value.
   */
  private Logger myLogger;
  /**
   * The prefix automatically added to every log message (if not empty).
   */
  @NotNull
  private String myPrefix;

  /**
   * Holds, for each pushPrefix, the prefix length before it appended, so popPrefix can cut back to
   * it; calls must pair, since popping an empty ArrayDeque throws NoSuchElementException.
   */
  private final Deque<Integer> myPrefixStack = new ArrayDeque<Integer>();

  /**
   * The prefix starts empty, and defaultPrefix is not applied here; a caller has to pass it to
   * setPrefix.
   */
  public SyncLogger(Logger logger, @Nullable SyncInstance sync, StructureManager structureManager, RowManager rowManager, boolean auto) {
    myPrefix = "";
    myLogger = logger;
    mySync = sync;
    myStructureManager = structureManager;
    myRowManager = rowManager;
    myAuto = auto;
  }

  /**
   * Throws IllegalStateException on a thread where set was never called or was last called with
   * null.
   */
  public static @NotNull SyncLogger get() {
    SyncLogger slog = SYNC_LOGGER_THREAD_LOCAL.get();
    if (slog == null) {
      throw new IllegalStateException("SyncLogger not installed - maybe not in synchronization thread?");
    }
    return slog;
  }

  @Internal
  public static void set(@Nullable SyncLogger syncLog) {
    // Only allowed when the thread's context class loader is the one that loaded this class;
    // otherwise UnsupportedOperationException is thrown and nothing is stored.
    if (!SyncLogger.class.getClassLoader().equals(Thread.currentThread().getContextClassLoader())) {
      throw new UnsupportedOperationException();
    }
    SYNC_LOGGER_THREAD_LOCAL.set(syncLog);
  }

  /**
   * Do NOT use this method to perform actual logging! This method
   * is intended to check if specified log level enabled in order to avoid
   * unnecessary lookups and formatting actions.
   */
  public static boolean isInfo() {
    // Goes through get, so it throws when no logger is installed on this thread.
    return get().getLogger().isInfoEnabled();
  }

  /**
   * Do NOT use this method to perform actual logging! This method
   * is intended to check if specified log level enabled in order to avoid
   * unnecessary lookups and formatting actions.
   */
  public static boolean isDebug() {
    return get().getLogger().isDebugEnabled();
  }

  @NotNull
  public String getPrefix() {
    return myPrefix;
  }

  public void setPrefix(@NotNull String prefix) {
    // Turns null into an empty string so the prefix is never null, which createLogMessage and
    // pushPrefix depend on.
    myPrefix = prefix == null ? "" : prefix;
  }

  public void pushPrefix(@NotNull String prefixToAppend) {
    myPrefixStack.push(myPrefix.length());
    // Example: prefix "A", push "B" saves 1 and the prefix becomes "A B"; popPrefix then cuts back
    // to "A". With an empty prefix the result is " B", with a leading space.
    setPrefix(myPrefix + " " + prefixToAppend);
  }

  public void popPrefix() {
    myPrefix = myPrefix.substring(0, myPrefixStack.pop());
  }

  public Logger getLogger() {
    return myLogger;
  }

  public void setLogger(Logger logger) {
    myLogger = logger;
  }

  public boolean isOneTimeSync() {
    // A logger that is not bound to a sync is never one-time; a bound sync counts as one-time when
    // its id is 0.
    return mySync != null && mySync.getId() == 0;
  }

  public boolean isAutoSync() {
    return myAuto;
  }

  public void info(Object... msgs) {
    // The level check comes first so the message is only built when it will be written.
    if (myLogger.isInfoEnabled()) {
      myLogger.info(createLogMessage(msgs));
    }
  }

  public void infoException(Throwable e, Object... msgs) {
    if (myLogger.isInfoEnabled()) {
      myLogger.info(createLogMessage(msgs), e);
    }
  }

  public void debug(Object... msgs) {
    if (myLogger.isDebugEnabled()) {
      myLogger.debug(createLogMessage(msgs));
    }
  }

  public void debugException(@Nullable Throwable ex, Object... msgs) {
    if (myLogger.isDebugEnabled()) {
      if (ex != null) {
        myLogger.debug(createLogMessage(msgs), ex);
      } else {
        myLogger.debug(createLogMessage(msgs));
      }
    }
  }

  public void warn(Object... msgs) {
    if (myLogger.isWarnEnabled()) {
      myLogger.warn(createLogMessage(msgs));
    }
  }

  public void warnException(@Nullable Throwable ex, Object... msgs) {
    if (myLogger.isWarnEnabled()) {
      if (ex != null) {
        myLogger.warn(createLogMessage(msgs), ex);
      } else {
        myLogger.warn(createLogMessage(msgs));
      }
    }
  }

  public void warnExceptionIfDebug(@Nullable Throwable ex, Object... msgs) {
    if (myLogger.isWarnEnabled()) {
      // At debug level the full stack trace is logged; otherwise only the exception's message text
      // is added after the words.
      if (myLogger.isDebugEnabled()) {
        warnException(ex, msgs);
      } else {
        if (ex != null) {
          // The msgs array is passed as one element; appendLogMessages flattens it, so the
          // exception message follows the original words.
          warn(msgs, ex.getMessage());
        } else {
          warn(msgs);
        }
      }
    }
  }

  public void error(Object... msgs) {
    if (myLogger.isErrorEnabled()) {
      myLogger.error(createLogMessage(msgs));
    }
  }

  public void errorException(@Nullable Throwable e, Object... msgs) {
    if (myLogger.isErrorEnabled()) {
      if (e != null) {
        myLogger.error(createLogMessage(msgs), e);
      } else {
        myLogger.error(createLogMessage(msgs));
      }
    }
  }

  public boolean isInfoEnabled() {
    return myLogger.isInfoEnabled();
  }

  public boolean isDebugEnabled() {
    return myLogger.isDebugEnabled();
  }

  /**
   * Creates the log message: the current prefix followed by the messages separated by spaces.
   * The log message will be created regardless of the logging level.
   */
  public @NotNull String createLogMessage(Object... msgs) {
    StringBuilder msgBuilder = new StringBuilder(myPrefix);
    appendLogMessages(msgBuilder, msgs);
    return msgBuilder.toString();
  }

  private static void appendLogMessages(StringBuilder sb, Object... msgs) {
    // A null array adds nothing, while a null element is written as "null" with a space before it.
    if (msgs == null) return;
    for (Object msg : msgs) {
      // Nested Object arrays are flattened recursively, so arrays passed on from other varargs
      // methods read as plain words.
      if (msg instanceof Object[]) {
        appendLogMessages(sb, (Object[])msg);
      } else {
        // A space is added only when the builder already holds text and the next piece does not
        // start with punctuation or a control character.
        if (sb.length() > 0 && !isNoSpaceBefore(msg)) {
          sb.append(' ');
        }
        sb.append(msg);
      }
    }
  }

  private static boolean isNoSpaceBefore(Object msg) {
    // Example: "found" then "," gives "found,", and a ':' Character also joins with no space; an
    // empty string or null gives 0, so a space is added.
    char c = msg instanceof Character ? (Character)msg : (msg instanceof String && !((String)msg).isEmpty()) ? ((String)msg).charAt(0) : 0;
    int type = Character.getType(c);
    return c != 0 && (
    	type == Character.OTHER_PUNCTUATION // , . : ;
    	|| type == Character.CONTROL);
  }

  public final String defaultPrefix() {
    if (mySync == null) return "";
    StringBuilder res = new StringBuilder();
    String syncLabel;
    StructureSynchronizer synchronizer = mySync.getSynchronizer();
    if (synchronizer != null) {
      syncLabel = synchronizer.getDescriptor().getLabel();
      // Falls back to the synchronizer's class name when the descriptor label is null or empty.
      if (syncLabel == null || syncLabel.isEmpty()) syncLabel = synchronizer.getClass().getName();
    } else {
      syncLabel = "<unavailable> " + mySync.getSynchronizerModuleKey();
    }
    long syncId = mySync.getId();
    boolean oneTime = isOneTimeSync();
    // Example: label "X", not auto, id 5 gives "X full sync #5 for structure " followed by the
    // structure text; a one-time sync leaves out the "#id" part.
    res.append(syncLabel).append(myAuto ? " autosync" : oneTime ? " one-time sync" : " full sync");
    if (!oneTime) res.append(" #").append(syncId);
    res.append(" for structure ");
    return StructureUtil.appendDebugStructureString(mySync.getStructureId(), myStructureManager, res).toString();
  }

  public @NotNull String username() {
    // A logger with no sync uses the current auth user's key; "(null)" is returned when no user
    // name is found.
    String userKey = mySync != null ? mySync.getUserKey() : StructureAuth.getUserKey();
    String userName = StructureUtil.getUserNameByKey(userKey);
    return userName == null ? "(null)" : userName;
  }

  public @NotNull String issue(Long issueId) {
    // At debug level the full debug string is used; otherwise just the issue key, or the numeric
    // id when no key is found.
    if (myLogger.isDebugEnabled()) {
      return StructureUtil.getDebugIssueString(issueId);
    } else {
      if (issueId == null) return "null";
      String s = StructureUtil.getDebugIssueKey(issueId);
      return s != null ? s : String.valueOf(issueId);
    }
  }

  public StringBuilder appendIssue(Long issueId, StringBuilder sb) {
    if (myLogger.isDebugEnabled()) {
      return StructureUtil.appendDebugIssueString(issueId, StructureUtil.getDebugIssueKey(issueId), sb);
    } else {
      if (issueId == null) return sb.append("null");
      String s = StructureUtil.getDebugIssueKey(issueId);
      return sb.append(s != null ? s : String.valueOf(issueId));
    }
  }

  public @NotNull String issue(@Nullable Issue issue) {
    if (myLogger.isDebugEnabled()) {
      return StructureUtil.getDebugIssueString(issue);
    } else {
      if (issue == null) return "null";
      String s = issue.getKey();
      // Falls back to "#" plus the id when the issue has no key.
      return s != null ? s : "#" + issue.getId();
    }
  }

  public @NotNull String issues(@Nullable Iterable<? extends Issue> issues) {
    if (issues == null) return "null";
    StringBuilder sb = new StringBuilder("[");
    // Gives "" for the first element and ", " after that, so the output reads "[A, B]" with no
    // leading comma; an empty iterable gives "[]".
    Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(", "));
    for (Issue issue : issues) {
      sb.append(sep.next()).append(issue(issue));
    }
    return sb.append("]").toString();
  }

  public String issues(@Nullable LongIterable issues) {
    if (issues == null) return "null";
    StringBuilder sb = new StringBuilder("[");
    Iterator<String> sep = Iterators.concat(Iterators.singletonIterator(""), Iterators.cycle(", "));
    for (LongIterator it : issues) {
      appendIssue(it.value(), sb.append(sep.next()));
    }
    return sb.append("]").toString();
  }

  public @NotNull String structure(long structureId) {
    return StructureUtil.getDebugStructureString(structureId, myStructureManager);
  }

  public Object selectBySyncMode(Object ifAuto, Object ifResync, Object ifOneTime) {
    return myAuto ? ifAuto : isOneTimeSync() ? ifOneTime : ifResync;
  }

  public StringBuilder appendForest(Forest forest, StringBuilder sb) {
    int size = forest.size();
    for (int i = 0; i < size; i++) {
      long rowId = forest.getRow(i);
      if (i > 0) sb.append(',');
      // Each row is written as rowId:depth:item, for example "10:0:X-1,11:1:X-2".
      sb.append(rowId).append(':').append(forest.getDepth(i)).append(':');
      appendItem(rowId, sb);
    }
    return sb;
  }

  public String forest(Forest forest) {
    return appendForest(forest, new StringBuilder()).toString();
  }

  public StringBuilder appendItemForest(ItemForest itemForest, StringBuilder sb) {
    Forest forest = itemForest.getForest();
    int size = forest.size();
    for (int i = 0; i < size; i++) {
      long rowId = forest.getRow(i);
      if (i > 0) sb.append(',');
      sb.append(rowId).append(':').append(forest.getDepth(i)).append(':');
      try {
        // Item ids come from the ItemForest's own rows rather than the RowManager.
        appendItem(itemForest.getRow(rowId).getItemId(), sb);
      } catch (MissingRowException e) {
        sb.append("<missing row ").append(rowId).append('>');
      }
    }
    return sb;
  }

  public String itemForest(ItemForest itemForest) {
    return appendItemForest(itemForest, new StringBuilder()).toString();
  }

  public StringBuilder appendRows(LongIterable rowIds, StringBuilder sb) {
    boolean appendComma = false;
    for (LongIterator rowIdIt : rowIds) {
      long rowId = rowIdIt.value();
      // Same format as appendForest but without depth: "rowId:item".
      if (appendComma) sb.append(','); else appendComma = true;
      sb.append(rowId).append(':');
      appendItem(rowId, sb);
    }
    return sb;
  }

  public StringBuilder appendItem(long rowId, StringBuilder sb) {
    try {
      return appendItem(myRowManager.getRow(rowId).getItemId(), sb);
    } catch (MissingRowException e) {
      return sb.append("<missing row ").append(rowId).append('>');
    }
  }

  public StringBuilder appendItem(ItemIdentity itemId, StringBuilder sb) {
    // Issues are written through appendIssue; any other item is written as type/id, using the long
    // or the string id.
    if (CoreIdentities.isIssue(itemId)) return appendIssue(itemId.getLongId(), sb);
    sb.append(itemId.getItemType()).append("/");
    if (itemId.isLongId())
      sb.append(itemId.getLongId());
    else
      sb.append(itemId.getStringId());
    return sb;
  }

  public String row(long rowId) {
    // 0 and negative ids are written without a lookup, for example -3 becomes "r-3"; positive ids
    // become "item (row N)".
    if (rowId == 0) return "0";
    if (rowId < 0) return "r" + rowId;
    try {
      ItemIdentity itemId = myRowManager.getRow(rowId).getItemId();
      StringBuilder sb = new StringBuilder();
      appendItem(itemId, sb);
      sb.append(" (row ").append(rowId).append(')');
      return sb.toString();
    } catch (MissingRowException e) {
      return "<missing row " + rowId + '>';
    }
  }

  public String rows(LongIterable rowIds) {
    return appendRows(rowIds, new StringBuilder()).toString();
  }

  /**
   * Returns the warned text for the four recognised errors; any other error is logged through
   * warnExceptionIfDebug and null is returned.
   */
  @Nullable
  public String warnStructureException(StructureException e) {
    StructureError error = e.getError();
    if (error == StructureErrors.STRUCTURE_NOT_EXISTS_OR_NOT_ACCESSIBLE) {
      return warnAndReturn("cannot run because the structure does not exist or is not accessible for user", username());
    } else if (error == StructureErrors.FOREST_CHANGE_PROHIBITED_BY_PARENT_PERMISSIONS) {
      return warnAndReturn("Error while synchronizing", row(e.getRow()), ":", e.getProblemDetails());
    } else if (error == StructureErrors.STRUCTURE_EDIT_DENIED) {
      return warnAndReturn("cannot run under user", username(), "because he or she does not have permissions to edit the structure");
    } else if (error == StructureErrors.STRUCTURE_PLUGIN_ACCESS_DENIED) {
      // The ':' Character joins with no space before it, giving "user:".
      return warnAndReturn("cannot run under", username(), ':', "Structure plugin is not enabled for this user");
    }
    warnExceptionIfDebug(e, "encountered a problem");
    return null;
  }

  private String warnAndReturn(Object... msgs) {
    // The returned text includes the current prefix; the same text is passed to warn, which writes
    // it only when warn level is on.
    String message = createLogMessage(msgs);
    warn(message);
    return message;
  }
}
