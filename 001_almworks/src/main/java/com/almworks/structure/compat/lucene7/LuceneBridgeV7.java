/*
 * Implements the bridge for the Lucene 7 index API, mostly by delegating to shared collector and
 * query helpers and to Jira's own search and date classes. Its one real choice is in
 * createIssueCollector: it offers the fast doc-values collector only when every requested field is
 * listed in canReadFast, and returns null otherwise. Date decoding treats Long.MAX_VALUE from
 * StructureUtil.lvn as meaning no value.
 */
package com.almworks.structure.compat.lucene7;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.structure.commons.lucene.IssueIdTermCollector;
import com.almworks.structure.commons.lucene.LinkCollector;
import com.almworks.structure.commons.lucene.Queries;
import com.almworks.structure.compat.lucene.LuceneBridge;
import com.atlassian.jira.datetime.LocalDate;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.jira.lucenelegacy.NumberTools;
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
import java.util.function.BiConsumer;
import java.util.function.LongConsumer;
import java.util.function.ObjLongConsumer;
import java.util.function.Predicate;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LuceneBridgeV7 implements LuceneBridge {

  // Fields that can be read from doc values without loading the whole Document
  private static final Predicate<String> canReadFast = ImmutableSet.<String>builder()
      .add("issue_id")
      .add("projid")
      .add("type")
      .add("ISSUEPROP_jpo-issue-properties$parent_id")
      .build()::contains;

  @Override
  public Collector createLinkCollector(LongArray unprocessedParents, String indexValuePrefix, int issueIdStart,
      BiConsumer<Long, Long> childParentIdConsumer) {
    return new LinkCollector(indexValuePrefix, issueIdStart, childParentIdConsumer);
  }

  @Override
  public Collector createIssueHitCollector(ObjLongConsumer<Document> issueCollector, String... fields) {
    return new IssueIdHitCollector(issueCollector, fields);
  }

  @Override
  public Collector createIssueIdCollector(LongConsumer issueCollector) {
    return new IssueIdTermCollector(issueCollector);
  }

  @Override
  public @Nullable Collector createIssueCollector(ObjLongConsumer<Map<String, String>> issueCollector,
      String... fields) {
    // With no fields, allMatch is true and the collector reads issue_id alone. With fields
    // {projid, summary}, summary fails the check and the method returns null.
    return Arrays.stream(fields).allMatch(canReadFast)
        ? new IssueTermCollector(issueCollector, fields)
        : null;
  }

  @Override
  public BooleanQuery createBooleanQuery(Map<Query, BooleanClause.Occur> params) {
    return Queries.createBooleanQuery(params);
  }

  @Override
  public TerminalClause createTerminalClause(String name, Operator operator, Operand operand, Property property) {
    // Option.option turns a null property into none, so callers may pass null.
    return new TerminalClauseImpl(name, operator, operand, Option.option(property));
  }

  @Override
  public long numberToolsParse(String value) {
    return NumberTools.stringToLong(value);
  }

  @Override
  public IndexSearcher getSearcher(SearchProviderFactory searchProviderFactory, String indexDir) {
    return searchProviderFactory.getSearcher(indexDir);
  }

  @Override
  public Date stringToDate(@NotNull String s) {
    Long l = StructureUtil.lvn(s);
    // l is unboxed for the comparison. Long.MAX_VALUE counts as no date and yields null; any other
    // value becomes a Date of that many epoch milliseconds.
    return l == Long.MAX_VALUE ? null : new Date(l);
  }

  @Override
  public LocalDate stringToLocalDate(@NotNull String s) {
    Long l = StructureUtil.lvn(s);
    // Uses the same sentinel rule as stringToDate, but builds Jira's LocalDate from the decoded
    // value.
    return l == Long.MAX_VALUE ? null : new LocalDate(l);
  }

  @Override
  public long toIndexValue(int year, int month, int day) {
    return new LocalDate(year, month, day).getEpochDays();
  }
}
