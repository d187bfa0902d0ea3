/*
 * Implements LuceneBridge by delegating each call. Collectors are built as LinkCollector and
 * IssueIdHitCollector, boolean queries are built through Queries, number parsing uses Jira's
 * NumberTools, and searchers come from the given SearchProviderFactory.
 */
package com.almworks.structure.lucene7;

import com.almworks.integers.LongArray;
import com.almworks.structure.lucene.LuceneBridge;
import com.atlassian.jira.index.NumberTools;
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

public class LuceneBridgeV7 implements LuceneBridge {

  @Override
  public Collector createLinkCollector(LongArray unprocessedParents, String indexValuePrefix, int issueIdStart, BiConsumer<Long, Long> childParentIdConsumer) {
    return new LinkCollector(indexValuePrefix, issueIdStart, childParentIdConsumer);
  }

  @Override
  public Collector createIssueHitCollector(ObjLongConsumer<Document> issueCollector, String ... fields) {
    return new IssueIdHitCollector(issueCollector, fields);
  }

  @Override
  public BooleanQuery createBooleanQuery(Map<Query, BooleanClause.Occur> params) {
    // The built query also carries a MUST_NOT EmptyQuery clause, which excludes no document
    // because EmptyQuery matches none.
    return Queries.createBooleanQuery(params);
  }

  @Override
  public long numberToolsParse(String value) {
    // Decodes a string produced by NumberTools' encoding back into a long.
    return NumberTools.stringToLong(value);
  }

  @Override
  public IndexSearcher getSearcher(SearchProviderFactory factory, String searcherName) {
    return factory.getSearcher(searcherName);
  }
}
