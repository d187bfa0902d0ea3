/*
 * Lucene collector that loads only the issue_id stored field of each hit from the "issues"
 * searcher, parses it as a long and passes it to collectIssue. setNextReader must run before a
 * segment's hits, because collect adds the segment's doc base to turn segment-relative ids into
 * searcher-wide ones. Every hit is counted, including those whose id cannot be read or parsed;
 * such failures are logged and skipped.
 */
package com.almworks.jira.structure.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.search.SearchProviderFactory;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.document.FieldSelectorResult;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.Searcher;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class IssueIdHitCollector extends Collector {
  private static final Logger logger = LoggerFactory.getLogger(IssueIdHitCollector.class);

  private int myTotalCount;
  private Searcher mySearcher;
  private int myDocBase;

  public IssueIdHitCollector() {
    SearchProviderFactory factory = ComponentAccessor.getComponentOfType(SearchProviderFactory.class);
    if (factory == null)
      throw new IllegalStateException("no SearchProviderFactory");
    // The searcher is obtained once, here, and reused for every collect call.
    mySearcher = factory.getSearcher("issues");
  }

  @Override
  public void setScorer(Scorer scorer) throws IOException {
  }

  @Override
  public void setNextReader(IndexReader reader, int docBase) throws IOException {
    myDocBase = docBase;
  }

  @Override
  public boolean acceptsDocsOutOfOrder() {
    // Each hit is handled on its own, so delivery order does not matter.
    return true;
  }

  @Override
  public void collect(int doc) throws IOException {
    doc += myDocBase;
    // Counted before loading, so getTotalCount includes hits whose id could not be read.
    myTotalCount++;
    try {
      Document document = mySearcher.doc(doc, IssueIdFieldSelector.INSTANCE);
      if (document != null) {
        String v = document.get("issue_id");
        try {
          // A missing or non-numeric field makes Long.valueOf throw NumberFormatException, which
          // is logged with the raw value.
          collectIssue(Long.valueOf(v));
        } catch (NumberFormatException e) {
          logger.warn("error reading issue document " + doc + " id [" + v + "]", e);
        }
      }
    } catch (IOException e) {
      logger.warn("error reading issue document " + doc, e);
    }
  }

  public int getTotalCount() {
    return myTotalCount;
  }

  protected abstract void collectIssue(long issueId);

  private static class IssueIdFieldSelector implements FieldSelector {
    public static final IssueIdFieldSelector INSTANCE = new IssueIdFieldSelector();

    public FieldSelectorResult accept(String fieldName) {
      // LOAD_AND_BREAK loads issue_id and stops reading further fields of the document.
      return "issue_id".equals(fieldName) ? FieldSelectorResult.LOAD_AND_BREAK : FieldSelectorResult.NO_LOAD;
    }
  }
}
