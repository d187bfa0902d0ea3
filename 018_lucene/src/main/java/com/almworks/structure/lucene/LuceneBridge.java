/*
 * Declares the Lucene operations that structure code reaches through one interface. It builds
 * collectors for link and issue hits, combines queries into a boolean query, parses a number
 * string to a long, and gets an index searcher from a search provider factory by index type.
 */
package com.almworks.structure.lucene;

import com.almworks.integers.LongArray;
import com.atlassian.jira.issue.search.SearchProviderFactory;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.ObjLongConsumer;

import org.apache.lucene.document.Document;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

public interface LuceneBridge {
  Collector createLinkCollector(LongArray issueIds, String linkFieldName, int maxLinks, BiConsumer<Long, Long> updateFunc);
  Collector createIssueHitCollector(ObjLongConsumer<Document> consumer, String... fields);
  /**
   * Map keys are unique, so each Lucene query can carry only one Occur value in the clauses
   * passed.
   */
  BooleanQuery createBooleanQuery(Map<org.apache.lucene.search.Query, BooleanClause.Occur> clauses);
  long numberToolsParse(String value);
  IndexSearcher getSearcher(SearchProviderFactory searchProviderFactory, String indexType);
}
