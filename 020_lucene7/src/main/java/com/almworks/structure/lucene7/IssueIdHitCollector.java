/*
 * For each search hit, loads the stored field "issue_id" plus any requested extra fields, parses
 * the ID as a long and passes the document and ID to the caller's consumer. doSetNextReader must
 * run before collect for each segment, because doc numbers are relative to that segment's reader.
 */
package com.almworks.structure.lucene7;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.Set;
import java.util.function.ObjLongConsumer;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReader;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.search.SimpleCollector;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueIdHitCollector extends SimpleCollector {
  private static final Logger logger = LoggerFactory.getLogger(IssueIdHitCollector.class);

  private final ObjLongConsumer<Document> myIssueCollector;
  private final Set<String> myFields;
  private LeafReader myLeafReader;

  public IssueIdHitCollector(ObjLongConsumer<Document> issueCollector, String... fields) {
    myIssueCollector = issueCollector;
    // The builder drops duplicates, so passing "issue_id" again, or the same field twice, yields a
    // single entry.
    myFields = fields.length == 0 ?
      (Set<String>) ImmutableSet.of("issue_id") :
      (Set<String>) ImmutableSet.<String>builder().add("issue_id").add(fields).build();
  }

  @Override
  protected void doSetNextReader(LeafReaderContext context) throws IOException {
    myLeafReader = context.reader();
  }

  @Override
  public boolean needsScores() {
    return false;
  }

  @Override
  public void collect(int doc) throws IOException {
    try {
      Document document = myLeafReader.document(doc, myFields);
      if (document == null) return;
      // A missing field gives null, which Long.parseLong rejects with NumberFormatException, so
      // such hits are logged and skipped like unparsable ones.
      String v = document.get("issue_id");
      try {
        collectIssue(document, Long.parseLong(v));
      } catch (NumberFormatException e) {
        logger.warn("error reading issue document " + doc + " id [" + v + "]", e);
      }
    } catch (IOException e) {
      // A read failure skips only this hit, and collection goes on.
      logger.warn("error reading issue document " + doc, e);
    }
  }

  private void collectIssue(@NotNull Document document, long id) {
    myIssueCollector.accept(document, id);
  }
}
