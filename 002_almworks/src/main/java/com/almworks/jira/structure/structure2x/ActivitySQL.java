/*
 * Builds a parameterized SQL query that reads history entries matching a HistoryQuery. The
 * constructor does all the work. It picks a driving table and index from the first filter that has
 * exactly one value (issue, then author, then structure, then project). That value is moved into
 * the index condition, and its list is emptied so the later filters do not repeat it. Each later
 * step appends a WHERE fragment together with its bind values. As a result, getParams lists the
 * values in the same order as the placeholders in getSql.
 */
package com.almworks.jira.structure.structure2x;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.history.HistoryEntryType;
import com.almworks.jira.structure.history.HistoryQuery;
import com.almworks.jira.structure.util.La;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class ActivitySQL {
  private static final Logger logger = LoggerFactory.getLogger(ActivitySQL.class);
  /**
   * Upper bound on the bind values in one IN list; normalizeMultiValues drops any values past this
   * count and logs a warning.
   */
  private static final int MAX_IN_CLAUSE_VALUES = 100;
  private static final String TABLE_MAIN = "history_v2";
  private static final String TABLE_ISSUES = "history_v2_issues";
  private static final String TABLE_PROJECTS = "history_v2_projects";
  private static final String INDEX_GENERIC = "history_v2_i_t";
  private static final String INDEX_USER = "history_v2_i_ut";
  private static final String INDEX_STRUCTURE = "history_v2_i_sv_d";
  private static final String INDEX_ISSUE = "history_v2_issues_i_it";
  private static final String INDEX_PROJECT = "history_v2_projects_i_pt";

  private final HistoryQuery myQuery;
  private String myIndexTable;
  private String myIndexName;
  private String myTimestampColumn;
  private String myIndexColumn;
  private final List<String> myWheres = new ArrayList<>();
  private final List<Object> myParams = new ArrayList<>();
  private LongList myIssues;
  private Set<String> myAuthors;
  private LongList myStructures;
  private LongList myProjects;

  public ActivitySQL(HistoryQuery query) {
    myQuery = query;
    myIssues = myQuery.isIssuesSorted;
    myAuthors = myQuery.isAuthors;
    myStructures = myQuery.isStructuresSorted;
    myProjects = myQuery.isProjectsSorted;
    setup();
  }

  private void setup() {
    setupIndex();
    addDateConditions();
    addStructureConditions();
    addActionConditions();
    addSynchronizerConditions();
    addAuthorConditions();
    addIssueConditions();
    addProjectConditions();
  }

  private void setupIndex() {
    if(myIssues.size() == 1) {
      myIndexTable = TABLE_ISSUES;
      myIndexName = INDEX_ISSUE;
      myWheres.add("ih.issue = ?");
      myWheres.add("ih.hid = h.hid");
      myParams.add(myIssues.get(0));
      myIssues = LongList.EMPTY;
    } else if (myAuthors.size() == 1) {
      myIndexTable = TABLE_MAIN;
      myIndexName = INDEX_USER;
      myWheres.add("h.username = ?");
      myParams.add(myAuthors.iterator().next());
      myAuthors = Collections.emptySet();
    } else if (myStructures.size() == 1) {
      myIndexTable = TABLE_MAIN;
      myIndexName = INDEX_STRUCTURE;
      myWheres.add("h.structure = ?");
      myParams.add(myStructures.get(0));
      myStructures = LongList.EMPTY;
    } else if (myProjects.size() == 1) {
      myIndexTable = TABLE_PROJECTS;
      myIndexName = INDEX_PROJECT;
      myWheres.add("ih.project = ?");
      myWheres.add("ih.hid = h.hid");
      myParams.add(myProjects.get(0));
      myProjects = LongList.EMPTY;
    } else {
      myIndexTable = TABLE_MAIN;
      myIndexName = INDEX_GENERIC;
    }
    // The date filter and ordering use the timestamp of the driving table, so a joined index table
    // (alias ih) is filtered on its own timestamp. The reference comparison holds because
    // myIndexTable is only ever assigned one of the constants above.
    myTimestampColumn = myIndexTable == TABLE_MAIN ? "h.timestamp" : "ih.timestamp";
    // With the structure index, rows are ordered by h.fversion instead of a timestamp.
    myIndexColumn = myIndexName == INDEX_STRUCTURE ? "h.fversion" : myTimestampColumn;
  }

  private void addDateConditions() {
    if(myQuery.minDate != null) {
      myWheres.add(myTimestampColumn + " >= ?");
      myParams.add(myQuery.minDate);
    }
    if(myQuery.maxDate != null) {
      myWheres.add(myTimestampColumn + " <= ?");
      myParams.add(myQuery.maxDate);
    }
  }

  private void addAuthorConditions() {
    if(!myAuthors.isEmpty()) {
      addMultiValueCheck("h.username", false, myAuthors);
    } else if(!myQuery.notAuthors.isEmpty()) {
      addMultiValueCheck("h.username", true, myQuery.notAuthors);
    }
  }

  private void addStructureConditions() {
    if(!myStructures.isEmpty()) {
      addMultiValueCheck("h.structure", false, myStructures.toList());
    } else if(!myQuery.notStructuresSorted.isEmpty()) {
      addMultiValueCheck("h.structure", true, myQuery.notStructuresSorted.toList());
    }
  }

  private void addIssueConditions() {
    addExistsCondition(myIssues, myQuery.notIssuesSorted, TABLE_ISSUES, "t.issue");
  }

  private void addProjectConditions() {
    addExistsCondition(myProjects, myQuery.notProjectsSorted, TABLE_PROJECTS, "t.project");
  }

  private void addExistsCondition(LongList plus, LongList minus, String table, String column) {
    boolean negative = false;
    Collection<?> values = null;
    if (!plus.isEmpty()) {
      values = normalizeMultiValues(plus.toList());
      negative = false;
    } else if (!minus.isEmpty()) {
      values = normalizeMultiValues(minus.toList());
      negative = true;
    }
    if(values != null && !values.isEmpty()) {
      // For example, plus issues [5, 7] produce "EXISTS (SELECT t.hid FROM history_v2_issues t
      // WHERE t.hid = h.hid AND t.issue IN (?,?))". The inner test is always positive; exclusion
      // is expressed through NOT EXISTS.
      myWheres.add((negative ? "NOT EXISTS" : "EXISTS") + " (SELECT t.hid FROM " + table + " t WHERE t.hid = h.hid AND " +
        multiValueWhere(column, false, values.size()) + ")");
      myParams.addAll(values);
    }
  }

  private void addActionConditions() {
    Set<HistoryEntryType> types = myQuery.types;
    // A null set means no filtering on action. An empty set also yields no condition, because
    // normalizeMultiValues turns an empty code list into null.
    if(types == null)
      return;
    List<Short> codes = new ArrayList<Short>(types.size());
    for(HistoryEntryType t : types)
      codes.add(Schema_2_0.TYPES_TO_CODES.get(t));
    addMultiValueCheck("h.action", false, codes);
  }

  private void addSynchronizerConditions() {
    addSynchronizerConditions(myQuery.isSynchronizersSorted, false);
    addSynchronizerConditions(myQuery.notSynchronizersSorted, true);
  }

  private void addSynchronizerConditions(LongList ids, boolean negative) {
    if(ids.isEmpty())
      return;
    // -2 matches entries without a synchronizer, -1 matches entries with any synchronizer
    if(ids.contains(-2L) && ids.contains(-1L))
      return;
    String wild = null;
    // Only the first element is checked, because the lists are sorted and -2 and -1 sort before
    // real ids. For example, [-1, 5] gives "(h.synchronizer IS NOT NULL OR h.synchronizer = ?)". A
    // negative [-2, 5] gives "(h.synchronizer IS NOT NULL AND h.synchronizer <> ?)".
    if(ids.get(0) == -2L) {
      wild = negative ? "h.synchronizer IS NOT NULL" : "h.synchronizer IS NULL";
      ids = ids.subList(1, ids.size());
    } else if(ids.get(0) == -1L) {
      wild = negative ? "h.synchronizer IS NULL" : "h.synchronizer IS NOT NULL";
      ids = ids.subList(1, ids.size());
    }
    Collection<?> values = normalizeMultiValues(ids.toList());
    // No real ids remain, so only the wildcard test, if any, is added.
    if(values == null) {
      if(wild != null)
        myWheres.add(wild);
    } else {
      String where = multiValueWhere("h.synchronizer", negative, values.size());
      myWheres.add(wild == null ? where : "(" + wild + (negative ? " AND " : " OR ") + where + ")");
      myParams.addAll(values);
    }
  }

  private void addMultiValueCheck(String column, boolean negative, Collection<?> values) {
    values = normalizeMultiValues(values);
    if(values != null && !values.isEmpty()) {
      myWheres.add(multiValueWhere(column, negative, values.size()));
      myParams.addAll(values);
    }
  }

  /**
   * Returns null for null input or when nothing is left after removing nulls. Otherwise it returns
   * at most MAX_IN_CLAUSE_VALUES values, keeping the first ones in iteration order. Callers treat
   * null as "add no condition".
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
      logger.warn(count + " values for a query is too much, truncating to " + MAX_IN_CLAUSE_VALUES);
      values = new ArrayList<Object>(values).subList(0, MAX_IN_CLAUSE_VALUES);
    }
    return values;
  }

  /**
   * The caller must pass count > 0. A count of 1 gives "column = ?" or "column <> ?", and 3 gives
   * "column IN (?,?,?)" or "column NOT IN (?,?,?)".
   */
  private String multiValueWhere(String column, boolean negative, int count) {
    assert count > 0 : column + " " + count;
    if(count == 1)
      return column + (negative ? " <> " : " = ") + "?";
    StringBuilder sb = new StringBuilder(column).append(negative ? " NOT IN (" : " IN (");
    for(int i = 0; i < count; i++) {
      if(i > 0)
        sb.append(',');
      sb.append('?');
    }
    sb.append(')');
    return sb.toString();
  }

  public String getSql() {
    StringBuilder r = new StringBuilder("\n");
    r.append("SELECT h.structure, h.fversion, h.username, h.synchronizer, h.timestamp, h.action, h.forest, h.pathFrom, h.afterFrom, h.pathTo, h.afterTo, h.moveDirection")
      .append("\n  FROM -- DERBY-PROPERTIES joinOrder = fixed\n  ");
    boolean join = myIndexTable != TABLE_MAIN;
    r.append(myIndexTable).append(join ? " ih" : " h");
    r.append(" -- DERBY-PROPERTIES index = ").append(myIndexName).append("\n");
    // When driving from an index table, the main table follows as a comma join; the "ih.hid =
    // h.hid" condition added in setupIndex links the two.
    if(join)
      r.append("  , ").append(TABLE_MAIN).append(" h\n");
    if(!myWheres.isEmpty()) {
      String prefix = "  WHERE ";
      for(String where : myWheres) {
        r.append(prefix).append(where).append('\n');
        prefix = "    AND ";
      }
    }
    // Results come newest first along the index column, which lets the forced index supply the
    // order.
    r.append("  ORDER BY ").append(myIndexColumn).append(" DESC\n");
    return r.toString();
  }

  public List<Object> getParams() {
    return myParams;
  }
}
