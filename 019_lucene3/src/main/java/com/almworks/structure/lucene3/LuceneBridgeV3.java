package com.almworks.structure.lucene3;

import com.almworks.integers.LongArray;
import com.almworks.structure.lucene.LuceneBridge;
import com.atlassian.jira.issue.search.SearchProviderFactory;

import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.ObjLongConsumer;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.NumberTools;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;

/**
 * Maps the version-neutral LuceneBridge calls onto the Lucene 3 API and the classes in this
 * package.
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
  public BooleanQuery createBooleanQuery(Map<Query, BooleanClause.Occur> params) {
    return Queries.createBooleanQuery(params);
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
}
