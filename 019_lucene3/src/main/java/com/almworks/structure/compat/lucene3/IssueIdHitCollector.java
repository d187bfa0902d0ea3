/*
 * Collects Lucene search hits by loading each matching document's stored fields and handing the
 * document, with its issue_id parsed as a long, to a consumer. The constructor picks the field
 * selector once. setNextReader must run before collect for each segment, because collect reads
 * documents from the reader it stores there. A hit whose id is not a number, or whose read fails,
 * is logged and skipped.
 */
package com.almworks.structure.compat.lucene3;

import java.io.IOException;
import java.util.function.ObjLongConsumer;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.FieldSelector;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Scorer;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueIdHitCollector extends Collector {
  private static final Logger logger = LoggerFactory.getLogger(IssueIdHitCollector.class);
  private final ObjLongConsumer<Document> myIssueCollector;
  private final FieldSelector myFieldSelector;
  private IndexReader myIndexReader;

  public IssueIdHitCollector(ObjLongConsumer<Document> issueCollector, String... fields) {
    myIssueCollector = issueCollector;
    // With no extra fields only issue_id is loaded; otherwise SetFieldSelector loads issue_id plus
    // the named fields.
    myFieldSelector = fields.length == 0 ? IssueIdFieldSelector.INSTANCE : new SetFieldSelector(fields);
  }

  @Override
  public void setScorer(Scorer scorer) throws IOException {
  }

  @Override
  public void setNextReader(IndexReader indexReader, int docBase) throws IOException {
    myIndexReader = indexReader;
  }

  @Override
  public boolean acceptsDocsOutOfOrder() {
    // Each hit is handled on its own, so the order of hits does not matter.
    return true;
  }

  @Override
  public void collect(int doc) throws IOException {
    try {
      Document document = myIndexReader.document(doc, myFieldSelector);
      if (document == null) return;
      String v = document.get("issue_id");
      try {
        collectIssue(document, Long.parseLong(v));
      } catch (NumberFormatException e) {
        logger.warn("error reading issue document " + doc + " id [" + v + "]", e);
      }
    } catch (IOException e) {
      logger.warn("error reading issue document " + doc, e);
    }
  }

  private void collectIssue(@NotNull Document document, long id) {
    myIssueCollector.accept(document, id);
  }
}
