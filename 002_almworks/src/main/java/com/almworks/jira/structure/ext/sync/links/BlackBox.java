/*
 * Records a step-by-step debug trace of a link sync run. create returns a do-nothing base, whose
 * hooks are all empty, when debug logging is off, or a LoggingBlackBox when it is on, so callers
 * can report inputs, intermediate collections and results without checking the log level
 * themselves. The logging subclass turns each argument into compact text and hands it to record:
 * issue lists in brackets, forests as issue:depth pairs, links as id:source=>destination, maps in
 * braces. record prefixes every line with the sync instance id and a per-box number, indents by
 * nesting level and right-aligns the name. levelUp and levelDown must be called in pairs so the
 * indentation returns to its starting depth.
 */
package com.almworks.jira.structure.ext.sync.links;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.event.IssueChangeEvent;
import com.almworks.jira.structure.api.event.JiraChangeEvent;
import com.almworks.jira.structure.api.event.LinkChangeEvent;
import com.almworks.jira.structure.api.event.StructureListener;
import com.almworks.jira.structure.api.forest.Forest;
import com.almworks.jira.structure.api.forest.ForestOp;
import com.almworks.jira.structure.api.sync.IncrementalSyncData;
import com.almworks.jira.structure.api.sync.SyncDirection;
import com.almworks.jira.structure.api.sync.SyncEvent;
import com.almworks.jira.structure.api.sync.SyncInstance;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;

class BlackBox {
  /**
   * The choice is made once, at creation, so a box made while debug is off stays silent even if
   * the level changes later. instance is read only on the logging path, so its getInstanceId is
   * called only when debug is enabled.
   */
  static BlackBox create(Logger logger, SyncInstance instance) {
    if(logger.isDebugEnabled())
      return new LoggingBlackBox(logger, instance.getInstanceId());
    else
      return new BlackBox();
  }

  /**
   * Each hook in the base class does nothing, so a call costs only whatever the caller spent
   * building its arguments.
   */
  void params(SyncInstance instance, String structure, SyncDirection direction) {}

  void params(SyncInstance instance, String structure, IncrementalSyncData data) {}

  void linkCollector(String marker, LinkCollector lc) {}

  void issueValidator(String marker, IssueValidator iv) {}

  void linkValidator(String marker, LinkValidator lv) {}

  void forest(String marker, Forest forest) {}

  void issues(String marker, LongList issues) {}

  void issues(String marker, Collection<Long> issues) {}

  void forestOps(String marker, Collection<SyncForestOp> forestOps) {}

  void linkApplier(String marker, @Nullable Set<LinkBean> removed, @Nullable Map<Long, Long> added) {}

  void eventTypes(String marker, Map<Long, SyncEventType> eventTypes) {}

  void levelUp(String message) {}

  void levelDown(String message) {}

  void record(@Nullable String name, String message) {}

  void recordLinks(String marker, Collection<LinkBean> links) {}

  static class LoggingBlackBox extends BlackBox {
    /**
     * Shared by every LoggingBlackBox in the process; each new box takes the next value, which
     * tells apart lines from different boxes of the same sync instance.
     */
    private static final AtomicInteger COUNTER = new AtomicInteger();

    private final long mySyncInstanceId;
    private final int myBlackBoxId;
    private final Logger myLogger;
    /**
     * Current nesting depth, changed only by levelUp and levelDown; record draws one "| " per
     * level.
     */
    private int myLevel = 0;

    LoggingBlackBox(Logger logger, long syncInstanceId) {
      mySyncInstanceId = syncInstanceId;
      myBlackBoxId = COUNTER.incrementAndGet();
      myLogger = logger;
    }

    @Override
    void params(SyncInstance instance, String structure, SyncDirection direction) {
      recordInstance(instance, structure);

      record(String.format("direction: %s", direction));
    }

    @Override
    void params(SyncInstance instance, String structure, IncrementalSyncData data) {
      recordInstance(instance, structure);

      recordSyncData(data);
    }

    private void recordInstance(SyncInstance instance, String structure) {
      // A null instance yields a single line, and the structure name is then not logged either.
      if(instance == null) {
        record("instance: null");
        return;
      }

      record(String.format("instance id: %s, structure: %s, userName: %s", instance.getInstanceId(), structure,
        instance.getUsername()));

      Object params = instance.getParameters();
      if(params == null) {
        record("parameters: null");
      } else {
        record("parameters: " + params);
      }
    }

    /**
     * Writes the three sorted issue lists and the event list as four separate lines, each under
     * its own name.
     */
    private void recordSyncData(IncrementalSyncData data) {
      if(data == null) {
        record("syncData: null");
        return;
      }

      recordIssues("changed in JIRA", data.getJiraChangedSorted());
      recordIssues("changed in Structure", data.getStructureChangedSorted());
      recordIssues("previous parents", data.getPreviousParentsSorted());
      recordSyncEvents("sync events", data.getSyncEvents());
    }

    private void recordSyncEvents(String marker, List<SyncEvent> events) {
      if(events == null) {
        record(marker, "null");
        return;
      }

      // Events are comma-separated inside brackets, each in the compact form chosen by
      // appendSyncEvent.
      StringBuilder sb = new StringBuilder();
      sb.append("[");
      Iterator<String> sep = sep(", ");
      for(SyncEvent event : events) {
        sb.append(sep.next());
        appendSyncEvent(event, sb);
      }

      sb.append("]");
      record(marker, sb.toString());
    }

    /**
     * Jira events and Structure changes get compact forms; any other event falls back to
     * String.valueOf, so a null element prints as "null".
     */
    private void appendSyncEvent(SyncEvent event, StringBuilder sb) {
      if(event instanceof SyncEvent.Jira) {
        appendJiraChange(((SyncEvent.Jira) event).getEvent(), sb);
      } else if(event instanceof SyncEvent.Structure) {
        appendStructureChanges(((SyncEvent.Structure) event).getChanges(), sb);
      } else {
        sb.append(String.valueOf(event));
      }
    }

    /**
     * Issue events print as I(changeType,issue,jiraEvent) and link events as
     * L(changeType,source=>destination@linkType); any other JiraChangeEvent subtype appends
     * nothing, leaving an empty slot between separators.
     */
    private void appendJiraChange(JiraChangeEvent event, StringBuilder sb) {
      if(event instanceof IssueChangeEvent) {
        sb.append("I(");
        sb.append(event.getChangeType()).append(",");
        appendIssue(((IssueChangeEvent) event).getIssueId(), sb);
        sb.append(",").append(((IssueChangeEvent) event).getJiraEvent());
        sb.append(")");
      } else if(event instanceof LinkChangeEvent) {
        sb.append("L(");
        sb.append(event.getChangeType()).append(",");
        appendIssue(((LinkChangeEvent) event).getSourceId(), sb);
        sb.append("=>");
        appendIssue(((LinkChangeEvent) event).getDestinationId(), sb);
        sb.append("@").append(((LinkChangeEvent) event).getLinkTypeId());
        sb.append(")");
      }
    }

    /**
     * Structure changes print as S[...], holding each forest op in the order getForestOps returns
     * them.
     */
    private void appendStructureChanges(StructureListener.StructureChanges changes, StringBuilder sb) {
      sb.append("S[");
      Iterator<String> sep = sep(", ");
      for(ForestOp op : changes.getForestOps()) {
        sb.append(sep.next());
        appendForestOp(op, sb);
      }
      sb.append("]");
    }

    /**
     * Each branch prints the affected subtree as issue:depth pairs, then the parent paths as
     * comma-separated ids, then the after issue or issues.
     */
    private void appendForestOp(ForestOp op, StringBuilder sb) {
      if(op instanceof ForestOp.Add) {
        sb.append("add((");
        appendForest(((ForestOp.Add) op).getAddedForest(), sb);
        sb.append("),[");
        appendIssues(((ForestOp.Add) op).getParentPath(), sb);
        sb.append("],");
        appendIssue(((ForestOp.Add) op).getAfter(), sb);
        sb.append("]");
      } else if(op instanceof ForestOp.Move) {
        sb.append("mov((");
        appendForest(((ForestOp.Move) op).getMovedSubtree(), sb);
        sb.append("),[");
        appendIssues(((ForestOp.Move) op).getParentPathFrom(), sb);
        sb.append("],");
        appendIssue(((ForestOp.Move) op).getAfterFrom(), sb);
        sb.append(",[");
        appendIssues(((ForestOp.Move) op).getParentPathTo(), sb);
        sb.append("],");
        appendIssue(((ForestOp.Move) op).getAfter(), sb);
        sb.append("]");
      } else if(op instanceof ForestOp.Remove) {
        sb.append("rem((");
        appendForest(((ForestOp.Remove) op).getRemovedSubtree(), sb);
        sb.append("),[");
        appendIssues(((ForestOp.Remove) op).getParentPath(), sb);
        sb.append("]");
      }
      // Runs for every op, so an op of none of the three kinds appears as a lone ")".
      sb.append(")");
    }


    private void recordIssues(String marker, LongList issues) {
      if(issues == null) {
        record(marker, "null");
        return;
      }

      StringBuilder sb = new StringBuilder();
      sb.append("[");
      appendIssues(issues, sb);
      sb.append("]");
      record(marker, sb.toString());
    }

    /**
     * The separator comes before every element except the first, so issues 5 and 7 give 5,7 with
     * no trailing comma, and an empty list adds nothing between the caller's brackets.
     */
    private void appendIssues(LongList issues, StringBuilder sb) {
      Iterator<String> is = sep(",");
      // Each LongIterator from the loop stands at the current element, which value() reads.
      for(LongIterator it : issues) {
        appendIssue(it.value(), sb.append(is.next()));
      }
    }

    private void recordIssues(String marker, Collection<Long> issues) {
      if(issues == null) {
        record(marker, "null");
        return;
      }

      StringBuilder sb = new StringBuilder();
      sb.append("[");
      appendIssues(issues, sb);
      sb.append("]");
      record(marker, sb.toString());
    }

    private void appendIssues(Collection<Long> issues, StringBuilder sb) {
      Iterator<String> is = sep(",");
      // A null element reaches StringBuilder.append(Object) and prints as "null".
      for(Long it : issues) {
        appendIssue(it, sb.append(is.next()));
      }
    }

    /**
     * Each entry prints value first, then key: key 3 with value 9 reads 9=>3. Entries follow the
     * map's own iteration order.
     */
    private void recordParentMap(String marker, Map<Long, Long> issues) {
      if(issues == null) {
        record(marker, "null");
        return;
      }

      StringBuilder sb = new StringBuilder();
      sb.append("{");
      Iterator<String> sep = sep(",");
      for(Map.Entry<Long, Long> e : issues.entrySet()) {
        sb.append(sep.next());
        appendIssue(e.getValue(), sb);
        sb.append("=>");
        appendIssue(e.getKey(), sb);
      }

      sb.append("}");
      record(marker, sb.toString());
    }

    @Override
    public void recordLinks(String marker, Collection<LinkBean> links) {
      if(links == null) {
        record(marker, "null");
        return;
      }

      StringBuilder sb = new StringBuilder();
      sb.append("[");
      Iterator<String> sep = sep(", ");
      for(LinkBean bean : links) {
        sb.append(sep.next());
        appendLink(bean, sb);
      }

      sb.append("]");
      record(marker, sb.toString());
    }

    private void recordForest(String marker, Forest forest) {
      if(forest == null) {
        record(marker, "null");
        return;
      }

      StringBuilder sb = new StringBuilder();
      // appendForest returns the same builder, which lets the closing parenthesis be chained onto
      // it.
      appendForest(forest, sb.append("(")).append(")");

      record(marker, sb.toString());
    }

    /**
     * Walks rows by index, printing each issue with its depth: issue 10 at depth 0 followed by 11
     * at depth 1 gives 10:0,11:1.
     */
    private StringBuilder appendForest(Forest forest, StringBuilder sb) {
      Iterator<String> sep = sep(",");
      for(int i = 0; i < forest.size(); i++) {
        sb.append(sep.next());
        appendIssue(forest.getIssue(i), sb);
        sb.append(":").append(forest.getDepth(i));
      }
      return sb;
    }

    @Override
    void linkCollector(String marker, LinkCollector lc) {
      // The source and target maps go out as two lines, told apart by their suffixes.
      recordLinkMap(marker + " srcm", lc.getSourceMap());
      recordLinkMap(marker + " tgtm", lc.getTargetMap());
    }

    @Override
    void issueValidator(String marker, IssueValidator iv) {
      recordIssues(marker + " valp", iv.getValidParents());
      recordIssues(marker + " valc", iv.getValidChildren());
    }

    /**
     * Each key prints as issue=[links], with keys separated by ", " and links by ","; key 3
     * holding link 12 from 3 to 4 gives {3=[12:3=>4]}.
     */
    private <C extends Collection<LinkBean>> void recordLinkMap(String marker, Map<Long, C> links) {
      StringBuilder sb = new StringBuilder();
      sb.append("{");
      Iterator<String> sep1 = sep(", ");
      for(Map.Entry<Long, C> e : links.entrySet()) {
        appendIssue(e.getKey(), sb.append(sep1.next())).append("=[");
        Iterator<String> sep2 = sep(",");
        for(LinkBean bean : e.getValue()) {
          appendLink(bean, sb.append(sep2.next()));
        }
        sb.append("]");
      }
      sb.append("}");
      record(marker, sb.toString());
    }

    private void recordForestOps(String marker, Collection<SyncForestOp> forestOps) {
      StringBuilder sb = new StringBuilder();
      sb.append("[");
      Iterator<String> sep = sep(", ");
      for(SyncForestOp op : forestOps) {
        sb.append(sep.next());
        appendForestOp(op, sb);
      }

      sb.append("]");
      record(marker, sb.toString());
    }

    /**
     * Only the opening tag depends on the subtype; issue, under and after are printed for every
     * op, so getIssue 5, getUnder 9 and getAfter 7 on a move give mov(5,9,7). An op of none of the
     * three kinds starts directly with the issue id.
     */
    private void appendForestOp(SyncForestOp op, StringBuilder sb) {
      if(op instanceof SyncForestOp.Add)
        sb.append("add(");
      else if(op instanceof SyncForestOp.Move)
        sb.append("mov(");
      else if(op instanceof SyncForestOp.Remove)
        sb.append("rem(");

      appendIssue(op.getIssue(), sb);
      sb.append(",");
      appendIssue(op.getUnder(), sb);
      sb.append(",");
      appendIssue(op.getAfter(), sb);
      sb.append(")");
    }

    private void recordEventTypes(String marker, Map<Long, SyncEventType> eventTypes) {
      if(eventTypes == null) {
        record(marker, "null");
        return;
      }

      StringBuilder sb = new StringBuilder();
      sb.append("{");
      Iterator<String> sep = sep(", ");
      // Each entry prints as issue=type, using the type's toString.
      for(Map.Entry<Long, SyncEventType> e : eventTypes.entrySet()) {
        sb.append(sep.next());
        appendIssue(e.getKey(), sb);
        sb.append("=").append(e.getValue());
      }

      sb.append("}");
      record(marker, sb.toString());
    }

    @Override
    void linkValidator(String marker, LinkValidator lv) {
      // Invalid links and the parent map go out as two lines under distinct suffixes.
      recordLinks(marker + " invl", lv.getInvalidLinks());
      recordParentMap(marker + " parm", lv.getParentMap());
    }

    @Override
    void forest(String marker, Forest forest) {
      recordForest(marker, forest);
    }

    @Override
    void issues(String marker, LongList issues) {
      recordIssues(marker, issues);
    }

    @Override
    void issues(String marker, Collection<Long> issues) {
      recordIssues(marker, issues);
    }

    @Override
    void forestOps(String marker, Collection<SyncForestOp> forestOps) {
      recordForestOps(marker, forestOps);
    }

    @Override
    void linkApplier(String marker, Set<LinkBean> removed, Map<Long, Long> added) {
      // Either part may be null and is then skipped entirely, whereas the record helpers would log
      // the word "null".
      if(removed != null)
        recordLinks(marker + " reml", removed);

      if(added != null)
        recordParentMap(marker + " addl", added);
    }

    @Override
    void eventTypes(String marker, Map<Long, SyncEventType> eventTypes) {
      recordEventTypes(marker, eventTypes);
    }

    @Override
    void record(@Nullable String name, String value) {
      // The name column starts 30 characters wide and loses 2 for each indentation level, since
      // every "| " bar takes 2 characters.
      int nameFixed = 30;
      final StringBuilder sb = new StringBuilder();
      sb.append("BB#").append(mySyncInstanceId).append(":").append(myBlackBoxId).append(" ");
      for(int i = 0; i < myLevel; i++) {
        sb.append("| ");
        nameFixed -= 2;
      }
      // From depth 8 on, the width would fall below 15 (30-16=14), so it stays at 15: the bars
      // keep growing but the name column stops shrinking.
      nameFixed = Math.max(nameFixed, 15);

      if(name != null) {
        int dif;
        // Pads the name on the left up to the column width. At level 2 the width is 26, so
        // "changed in JIRA" (15 characters) gets 11 spaces. When the name is longer, dif ends
        // negative and only its last nameFixed characters are kept: a 34-character name at level 0
        // loses its first 4.
        for(dif = nameFixed - name.length(); dif > 0; dif--) sb.append(' ');
        if(dif < 0) name = name.substring(-dif);
        sb.append(name).append(": ");
      }

      sb.append(value);
      myLogger.debug(sb.toString());
    }

    /**
     * An unnamed line: the value follows the indentation bars directly, with no name column.
     */
    void record(String message) {
      record(null, message);
    }

    @Override
    void levelUp(String message) {
      // The message is logged at the outer depth before the level is raised, and levelDown lowers
      // the level before logging, so the opening and closing messages line up.
      record(message);
      myLevel++;
    }

    @Override
    void levelDown(String message) {
      myLevel--;
      record(message);
    }

    /**
     * Prints id:source=>destination, reusing appendIssue for both ends.
     */
    private StringBuilder appendLink(LinkBean bean, StringBuilder sb) {
      sb.append(bean.getId()).append(":");
      appendIssue(bean.getSource(), sb).append("=>");
      return appendIssue(bean.getDestination(), sb);
    }

    /**
     * All issue ids pass through here and print as raw numbers, with null shown as "null".
     */
    private StringBuilder appendIssue(Long issue, StringBuilder sb) {
      return sb.append(issue);
    }

    /**
     * Returns "" on the first call and sep on every later one, so appending next() before each
     * element separates the elements without leaving a trailing separator. Each call site needs
     * its own iterator because myFirst is per-instance state. hasNext is always true and remove is
     * unsupported.
     */
    private Iterator<String> sep(final String sep) {
      return new Iterator<String>() {
        private boolean myFirst = true;

        @Override
        public boolean hasNext() {
          return true;
        }

        @Override
        public String next() {
          if(myFirst) {
            myFirst = false;
            return "";
          }
          return sep;
        }

        @Override
        public void remove() {
          throw new UnsupportedOperationException();
        }
      };
    }
  }
}
