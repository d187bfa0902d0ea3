/*
 * Static helpers for Lucene-based issue search. They choose a doc-values collector when possible,
 * build Jira query terminal clauses, and convert indexed strings to dates or day numbers.
 */
package com.almworks.structure.commons.lucene;

import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.datetime.LocalDate;
import com.atlassian.query.clause.Property;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;
import com.google.common.collect.ImmutableSet;

import io.atlassian.fugue.Option;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import java.util.function.ObjLongConsumer;
import java.util.function.Predicate;

import org.apache.lucene.search.Collector;
import org.jetbrains.annotations.Nullable;

public final class LuceneUtil {


  /**
   * These are the field names that createIssueCollector accepts; any other requested field makes
   * it return null.
   */
  private static final Predicate<String> canReadFast = ImmutableSet.<String>builder()
          .add("issue_id", "projid", "type", "ISSUEPROP_jpo-issue-properties$parent_id")
          .build()::contains;

  /**
   * Returns a collector reading the given fields from DocValues, or null if some field cannot be read that way.
   */
  @Nullable
  public static Collector createIssueCollector(ObjLongConsumer<Map<String, String>> issueCollector, String... fields) {
    // With no extra fields allMatch is true, so the collector reads issue_id alone. A field such
    // as "summary" yields null, and the caller then needs another way to collect.
    return fieldsCanBeReadFast(fields)
            ? new IssueTermCollector(issueCollector, fields)
            : null;
  }

  private static boolean fieldsCanBeReadFast(String[] fields) {
    return Arrays.stream(fields).allMatch(canReadFast);
  }

  public static TerminalClause createTerminalClause(String name, Operator operator, Operand operand, Property property) {
    // Option.option turns a null property into none, so the property argument may be null.
    return new TerminalClauseImpl(name, operator, operand, Option.option(property));
  }


  public static Date stringToDate(String str) {
    // A Long.MAX_VALUE result from lvn is treated as no date and returned as null.
    Long value = StructureUtil.lvn(str);
    return value == Long.MAX_VALUE
            ? null
            : new Date(value);
  }

  public static LocalDate stringToLocalDate(String str) {
    Long value = StructureUtil.lvn(str);
    return value == Long.MAX_VALUE
            ? null
            : new LocalDate(value);
  }

  /**
   * Returns the number of days since the epoch for the given date.
   */
  public static long toIndexValue(int y, int m, int d) {
    return new LocalDate(y, m, d).getEpochDays();
  }
}
