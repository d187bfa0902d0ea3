/*
 * Collects search hits by loading each hit's stored fields from the current segment, parsing the
 * issue_id field as a long and handing the document with that id to a caller-supplied consumer.
 * Lucene calls doSetNextReader before each segment's collect calls, so collect reads through the
 * reader of the segment being searched.
 */
package com.almworks.structure.commons.lucene;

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
    // issue_id is always loaded; extra field names are added after it, and a repeated issue_id
    // collapses in the set.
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
    return false;
  }

  @Override
  public void collect(int doc) throws IOException {
    try {
      Document document = myLeafReader.document(doc, myFields);
      if (document != null) {
        String v = document.get("issue_id");
        // A missing issue_id reaches parseLong as null and, like non-numeric text, is logged and
        // the hit skipped.
        try {
          long issue = Long.parseLong(v);
          collectIssue(document, issue);
        } catch (NumberFormatException e) {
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
