package com.almworks.structure.compat.lucene3;

import com.almworks.integers.LongArray;
import com.almworks.structure.compat.lucene.LuceneBridge;
import com.atlassian.jira.datetime.LocalDate;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.query.clause.Property;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.clause.TerminalClauseImpl;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import io.atlassian.fugue.Option;

import java.text.ParseException;
import java.util.Date;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.LongConsumer;
import java.util.function.ObjLongConsumer;

import org.apache.lucene.document.DateTools;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.NumberTools;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * Maps the version-neutral LuceneBridge calls onto the Lucene 3 API and the classes in this
 * package. The commons' CommonsLuceneBridge loads it by name on a host whose Lucene is 3.
 */
public class LuceneBridgeV3 implements LuceneBridge {
  @Override
  public Collector createLinkCollector(LongArray unprocessedParents, String indexValuePrefix, int issueIdStart,
    BiConsumer<Long, Long> childParentIdConsumer)
  {
    return new LinkCollector(unprocessedParents, indexValuePrefix, issueIdStart, childParentIdConsumer);
  }

  @Override
  public Collector createIssueHitCollector(ObjLongConsumer<Document> issueCollector, String... fields) {
    // With no fields given, only issue_id is loaded for each hit.
    return new IssueIdHitCollector(issueCollector, fields);
  }

  @Override
  public Collector createIssueIdCollector(LongConsumer issueCollector) {
    return new IssueIdHitCollector((doc, id) -> issueCollector.accept(id));
  }

  /**
   * A Lucene 3 index has no doc values: every field is read from the Document, so the caller falls back to
   * {@link #createIssueHitCollector}.
   */
  @Override
  public Collector createIssueCollector(ObjLongConsumer<Map<String, String>> issueCollector, String... fields) {
    return null;
  }

  @Override
  public BooleanQuery createBooleanQuery(Map<Query, BooleanClause.Occur> params) {
    return Queries.createBooleanQuery(params);
  }

  @Override
  public TerminalClause createTerminalClause(String name, Operator operator, Operand operand, Property property) {
    return new TerminalClauseImpl(name, operator, operand, Option.option(property));
  }

  @Override
  public long numberToolsParse(String value) {
    // Decodes a value stored in NumberTools string form back to a long.
    return NumberTools.stringToLong(value);
  }

  @Override
  public IndexSearcher getSearcher(SearchProviderFactory factory, String searcherName) {
    // Gets the named searcher from the factory.
    return factory.getSearcher(searcherName);
  }

  /**
   * The index holds a date as DateTools' string (e.g. "20240315093000"); one that does not parse gives null.
   */
  @Override
  public Date stringToDate(String s) {
    try {
      return DateTools.stringToDate(s);
    } catch (ParseException e) {
      return null;
    }
  }

  /**
   * The index holds a day as "yyyyMMdd" (e.g. "20240315"); anything else gives null.
   */
  @Override
  public LocalDate stringToLocalDate(String s) {
    if (!s.matches("\\d{8}"))
      return null;
    return new LocalDate(Integer.parseInt(s.substring(0, 4)), Integer.parseInt(s.substring(4, 6)), Integer.parseInt(s.substring(6)));
  }

  @Override
  public long toIndexValue(int year, int month, int day) {
    return new LocalDate(year, month, day).getEpochDays();
  }
}
