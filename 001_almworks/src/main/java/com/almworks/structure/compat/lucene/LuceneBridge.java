/*
 * Declares the operations that keep the rest of the code independent of one Lucene and Jira search
 * API: building collectors that pass hits to callbacks, building queries and clauses, getting an
 * index searcher, and decoding index values into numbers and dates. Callers pick one
 * implementation and send all index access through it.
 */
package com.almworks.structure.compat.lucene;

import com.almworks.integers.LongArray;
import com.atlassian.jira.datetime.LocalDate;
import com.atlassian.jira.issue.search.SearchProviderFactory;
import com.atlassian.query.clause.Property;
import com.atlassian.query.clause.TerminalClause;
import com.atlassian.query.operand.Operand;
import com.atlassian.query.operator.Operator;

import java.util.Date;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.LongConsumer;
import java.util.function.ObjLongConsumer;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LuceneBridge {
  Collector createLinkCollector(LongArray unprocessedParents, String indexValuePrefix, int issueIdStart,
      BiConsumer<Long, Long> childParentIdConsumer);

  Collector createIssueHitCollector(ObjLongConsumer<Document> issueCollector, String... fields);

  Collector createIssueIdCollector(LongConsumer issueCollector);

  /**
   * A null result means the requested fields need a collector that reads Documents, such as
   * createIssueHitCollector, instead.
   */
  @Nullable(
      "null if the provided fields cannot be read without reading the Document, and thus are not allowed in this method")
  Collector createIssueCollector(ObjLongConsumer<Map<String, String>> issueCollector, String... fields);

  BooleanQuery createBooleanQuery(Map<Query, BooleanClause.Occur> params);

  TerminalClause createTerminalClause(String name, Operator operator, Operand operand, Property property);

  long numberToolsParse(String value);

  IndexSearcher getSearcher(SearchProviderFactory searchProviderFactory, String indexDir);

  /**
   * Implementations may return null when the string decodes to no value, so check the result even
   * though the argument must be non-null.
   */
  Date stringToDate(@NotNull String s);

  LocalDate stringToLocalDate(@NotNull String s);

  /**
   * Converts the given date to its index value.
   *
   * @return number of days since 1970-01-01
   */
  long toIndexValue(int year, int month, int day);
}
