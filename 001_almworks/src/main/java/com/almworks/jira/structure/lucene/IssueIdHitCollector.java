/*
 * Lucene collector that loads each hit's stored issue_id, plus any extra fields requested, and
 * passes the parsed id and the document to a subclass. Lucene calls setNextReader before collect,
 * and collect reads documents through that reader. Hits that cannot be read or parsed are logged
 * and skipped, but they are still counted.
 */
package com.almworks.jira.structure.lucene;

import java.io.IOException;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collector which can deal with Lucene documents where we assume they have the "issue_id" field
 */
public abstract class IssueIdHitCollector extends Collector {
  private static final Logger logger = LoggerFactory.getLogger(IssueIdHitCollector.class);

  private final FieldSelector myFieldSelector;
  private int myTotalCount;

  private IndexReader myIndexReader;

  public IssueIdHitCollector(String... extraFields) {
    // With no extra fields, loading stops right after issue_id. Otherwise issue_id and every extra
    // field are loaded.
    myFieldSelector = extraFields.length == 0 ? IssueIdFieldSelector.INSTANCE : new SetFieldSelector(extraFields);
  }

  @Override
  public void setScorer(Scorer scorer) throws IOException {
  }

  @Override
  public void setNextReader(IndexReader indexReader, int i) throws IOException {
    myIndexReader = indexReader;
  }

  @Override
  public boolean acceptsDocsOutOfOrder() {
    return true;
  }

  @Override
  public void collect(int id) throws IOException {
    // The count is raised before the document is read, so the total includes hits that are later
    // skipped.
    myTotalCount++;
    try {
      Document document = myIndexReader.document(id, myFieldSelector);
      if (document == null) {
        return;
      }
      String v = document.get("issue_id");
      try {
        // A missing issue_id reaches Long.valueOf as null and fails with NumberFormatException,
        // which is logged like any other unparsable value.
        collectIssue(Long.valueOf(v), document);
      } catch (NumberFormatException e) {
        logger.warn("error reading issue document " + id + " id [" + v + "]", e);
      }
    } catch (IOException e) {
      logger.warn("error reading issue document " + id, e);
    }
  }

  public int getTotalCount() {
    return myTotalCount;
  }

  protected abstract void collectIssue(long issueId, @NotNull Document document);
}
