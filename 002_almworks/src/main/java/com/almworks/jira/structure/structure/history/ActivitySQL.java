/*
 * Builds an Active Objects query over history entries from a HistoryQuery filter. The constructor
 * starts a select of entry id, timestamp, author and synchronizer, newest first. Each add method
 * then turns one part of the filter into Where conditions. A filter on issues, projects or
 * operations also joins that table with DISTINCT. sqlQuery applies the collected conditions and
 * the paging to the base query.
 */
package com.almworks.jira.structure.structure.history;

import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.structure.history.HistoryEntry;
import com.almworks.jira.structure.api.structure.history.HistoryQuery;
import com.almworks.jira.structure.api.util.La;
import com.almworks.jira.structure.db.HistoryChangeAO;
import com.almworks.jira.structure.db.HistoryEntryAO;
import com.almworks.jira.structure.db.HistoryIssueAO;
import com.almworks.jira.structure.db.HistoryProjectAO;
import com.almworks.structure.commons.db.AOHelper;
import com.almworks.structure.commons.db.AOHelper.Where;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import net.java.ao.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ActivitySQL {
  private static final Logger logger = LoggerFactory.getLogger(ActivitySQL.class);

  /**
   * Caps the values in one IN or NOT IN list; larger sets are cut to this size.
   */
  private static final int MAX_IN_CLAUSE_VALUES = 100;

  private final HistoryQuery myQuery;
  private final List<AOHelper.Where> myWheres;
  private final Query mySQL;

  public ActivitySQL(HistoryQuery query) {
    myQuery = query;
    myWheres = new ArrayList<AOHelper.Where>();

    // Ordering by id after timestamp keeps the order fixed when timestamps tie.
    mySQL = Query.select(String.format("%s, %s, %s, %s", "C_ID", "C_TIMESTAMP", "C_USER_KEY", "C_SYNCHRONIZER"))
      .from(HistoryEntryAO.class).alias(HistoryEntryAO.class, "e")
      .order(String.format("%s DESC, %s DESC", "C_TIMESTAMP", "C_ID"));
    addDateConditions();
    addStructureConditions();
    addActionConditions();
    addSynchronizerConditions();
    addAuthorConditions();
    addIssueConditions();
    addProjectConditions();
  }

  private void addDateConditions() {
    if (myQuery.minDate != null)
      myWheres.add(AOHelper.whereGtEq("C_TIMESTAMP", myQuery.minDate));
    if (myQuery.maxDate != null)
      myWheres.add(AOHelper.whereLtEq("C_TIMESTAMP", myQuery.maxDate));
    // Only entries with an id below startId are returned.
    if (myQuery.startId != null)
      myWheres.add(AOHelper.whereLt("e.C_ID", myQuery.startId));
  }

  private void addAuthorConditions() {
    AOHelper.Where authors = null;
    // An inclusion list of authors wins; the exclusion list is used only when no inclusion list is
    // given.
    if (!myQuery.isAuthors.isEmpty()) {
      authors = multiValue("C_USER_KEY", myQuery.isAuthors, false);
    } else if (!myQuery.notAuthors.isEmpty()) {
      authors = multiValue("C_USER_KEY", myQuery.notAuthors, true);
    }
    if (authors != null)
      myWheres.add(authors);
  }

  private void addStructureConditions() {
    // Included structures become an OR of id ranges, one per structure, each from hid(s, 0) up to
    // hid(s + 1, 0). Each excluded structure adds its own outside-the-range condition, so an entry
    // must lie outside all of them.
    if (!myQuery.isStructuresSorted.isEmpty()) {
      List<Where> structures = new ArrayList<>();
      for (LongIterator i : myQuery.isStructuresSorted) {
        structures.add(AOHelper.whereAnd(
            AOHelper.whereGtEq("e.C_ID", HistoryUtil.hid(i.value(), 0)),
            AOHelper.whereLt("e.C_ID", HistoryUtil.hid(i.value() + 1, 0))));
      }
      myWheres.add(AOHelper.whereOr(structures));
    } else if (!myQuery.notStructuresSorted.isEmpty()) {
      for (LongIterator i : myQuery.notStructuresSorted) {
        myWheres.add(AOHelper.whereOr(
            AOHelper.whereLt("e.C_ID", HistoryUtil.hid(i.value(), 0)),
            AOHelper.whereGtEq("e.C_ID", HistoryUtil.hid(i.value() + 1, 0))));
      }
    }
  }

  /**
   * Returns null when no usable values remain, and callers then add nothing. One value uses = or
   * <>, and several use IN or NOT IN.
   */
  private AOHelper.Where multiValue(String expression, Collection<?> values, boolean not) {
    values = normalizeMultiValues(values);
    if (values == null)
      return null;
    int count = values.size();
    if (count == 1) {
      Object item = values.iterator().next();
      return not ? AOHelper.whereNeq(expression, item) : AOHelper.whereEq(expression, item);
    } else {
      return not ? AOHelper.whereNotIn(expression, values) : AOHelper.whereIn(expression, values);
    }
  }

  /**
   * Nulls are filtered out first. Example: 150 issue ids keep only the first 100 in iteration
   * order, and a warning is logged.
   */
  private Collection<?> normalizeMultiValues(Collection<?> values) {
    if (values == null)
      return null;
    if (values.contains(null))
      values = La.notNull().filter(values);
    if (values.isEmpty())
      return null;
    int count = values.size();
    if (count > MAX_IN_CLAUSE_VALUES) {
      logger.warn(String.valueOf(count) + " values for a query is too much, truncating to " + MAX_IN_CLAUSE_VALUES);
      values = new ArrayList<>(values).subList(0, MAX_IN_CLAUSE_VALUES);
    }
    return values;
  }

  private void addIssueConditions() {
    if (!myQuery.isIssuesSorted.isEmpty() || !myQuery.notIssuesSorted.isEmpty()) {
      // The join can yield one row per matching issue link for the same entry; distinct collapses
      // these to one row per entry.
      mySQL.distinct()
              .join(HistoryIssueAO.class, String.format("e.%s = i.%s", "C_ID", "C_HID"))
              .alias(HistoryIssueAO.class, "i");
      if (!myQuery.isIssuesSorted.isEmpty()) {
        myWheres.add(multiValue("i.C_ISSUE_ID", myQuery.isIssuesSorted.toList(), false));
      } else if (!myQuery.notIssuesSorted.isEmpty()) {
        myWheres.add(multiValue("i.C_ISSUE_ID", myQuery.notIssuesSorted.toList(), true));
      }
    }
  }

  private void addProjectConditions() {
    if (!myQuery.isProjectsSorted.isEmpty() || !myQuery.notProjectsSorted.isEmpty()) {
      // Same join and distinct as for issues, against the project index.
      mySQL.distinct()
              .join(HistoryProjectAO.class, String.format("e.%s = p.%s", "C_ID", "C_HID"))
              .alias(HistoryProjectAO.class, "p");
      if (!myQuery.isProjectsSorted.isEmpty()) {
        myWheres.add(multiValue("p.C_PROJECT_ID", myQuery.isProjectsSorted.toList(), false));
      } else if (!myQuery.notProjectsSorted.isEmpty()) {
        myWheres.add(multiValue("p.C_PROJECT_ID", myQuery.notProjectsSorted.toList(), true));
      }
    }
  }

  private void addActionConditions() {
    // A null operations set means no action filter. Each operation is encoded the way the recorder
    // writes C_OPERATION, so an entry matches when any of its changes has one of them.
    if (myQuery.operations != null) {
      List<Integer> ops = new ArrayList<>(myQuery.operations.size());
      for (HistoryEntry.Operation op : myQuery.operations)
        ops.add(HistoryEntryIO.encodeOperation(op));
      mySQL.distinct()
              .join(HistoryChangeAO.class, String.format("e.%s = c.%s", "C_ID", "C_HID"))
              .alias(HistoryChangeAO.class, "c");
      myWheres.add(multiValue("c.C_OPERATION", ops, false));
    }
  }

  private void addSynchronizerConditions() {
    addSynchronizerConditions(myQuery.isSynchronizersSorted, false);
    addSynchronizerConditions(myQuery.notSynchronizersSorted, true);
  }

  // -2 stands for entries without a synchronizer, -1 for entries made by any synchronizer
  private void addSynchronizerConditions(LongList synchronizersSorted, boolean not) {
    // When both markers appear, no condition is added. Because the list is sorted, only its first
    // element is checked for a marker.
    if (synchronizersSorted.isEmpty() || (synchronizersSorted.contains(-2L) && synchronizersSorted.contains(-1L)))
      return;

    Where nullWhere = null;
    if (synchronizersSorted.get(0) == -2L) {
      nullWhere = not ? AOHelper.whereNotNull("C_SYNCHRONIZER") : AOHelper.whereNull("C_SYNCHRONIZER");
      synchronizersSorted = synchronizersSorted.subList(1, synchronizersSorted.size());
    } else if (synchronizersSorted.get(0) == -1L) {
      nullWhere = not ? AOHelper.whereNull("C_SYNCHRONIZER") : AOHelper.whereNotNull("C_SYNCHRONIZER");
      synchronizersSorted = synchronizersSorted.subList(1, synchronizersSorted.size());
    }
    // Example: an inclusion list [-2, 7] gives C_SYNCHRONIZER IS NULL OR C_SYNCHRONIZER = 7; in
    // exclusion mode the two parts are joined with AND instead.
    Where syncWhere = multiValue("C_SYNCHRONIZER", synchronizersSorted.toList(), not);
    if (nullWhere != null && syncWhere != null)
      myWheres.add(not ? AOHelper.whereAnd(nullWhere, syncWhere) : AOHelper.whereOr(nullWhere, syncWhere));
    else if (nullWhere != null)
      myWheres.add(nullWhere);
    else if (syncWhere != null)
      myWheres.add(syncWhere);
  }

  /**
   * page is passed directly as the row offset, and pageSize as the row limit.
   */
  public Query sqlQuery(int page, int pageSize) {
    Query query = AOHelper.setWhere(mySQL, myWheres);
    query.setOffset(page);
    query.setLimit(pageSize);
    return query;
  }
}
