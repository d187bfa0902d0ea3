/*
 * Passes each search hit to a callback as a Document with only issue_id and the requested stored
 * fields, together with the parsed issue id. Lucene calls doSetNextReader for each segment before
 * collect, so the cached leaf reader matches the doc numbers that collect receives. Read and parse
 * failures are logged and skip that hit rather than stop the search.
 */
package com.almworks.structure.compat.lucene7;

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
    // issue_id is always loaded because collect needs it. Listing it again in fields adds nothing,
    // since the set drops duplicates.
    myFields = fields.length == 0
        ? ImmutableSet.of("issue_id")
        : ImmutableSet.<String>builder().add("issue_id").add(fields).build();
  }

  @Override
  protected void doSetNextReader(LeafReaderContext context) throws IOException {
    myLeafReader = context.reader();
  }

  @Override
  public boolean needsScores() {
    // Hits are only read, not ranked, so Lucene computes no scores.
    return false;
  }

  @Override
  public void collect(int doc) throws IOException {
    try {
      Document document = myLeafReader.document(doc, myFields);
      if (document != null) {
        String v = document.get("issue_id");
        try {
          collectIssue(document, Long.parseLong(v));
        } catch (NumberFormatException e) {
          // A missing issue_id gives null, which Long.parseLong also rejects with
          // NumberFormatException, so such hits end up here too.
          logger.warn("error reading issue document " + doc + " id [" + v + "]", e);
        }
      }
    } catch (IOException e) {
      logger.warn("error reading issue document " + doc, e);
    }
  }

  private void collectIssue(@NotNull Document document, long id) {
    myIssueCollector.accept(document, id);
  }

}
