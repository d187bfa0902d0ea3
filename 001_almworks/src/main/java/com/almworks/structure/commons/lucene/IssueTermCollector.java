/*
 * For each hit, collects the sorted doc values of issue_id plus any requested fields into a
 * field-to-value map, then passes it with the parsed issue id to a consumer. doSetNextReader
 * rebinds the per-segment doc values before collect runs on that segment's hits.
 */
package com.almworks.structure.commons.lucene;

import com.google.common.collect.ImmutableSet;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.ObjLongConsumer;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.SortedDocValues;
import org.apache.lucene.search.SimpleCollector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueTermCollector extends SimpleCollector {
  private static final Logger logger = LoggerFactory.getLogger(IssueTermCollector.class);

  private final ObjLongConsumer<Map<String, String>> myIssueConsumer;
  private final Set<String> myFields;
  private final Map<String, SortedDocValues> myDocValues = new HashMap<>();
  private final Map<String, String> myFieldValues;

  public IssueTermCollector(ObjLongConsumer<Map<String, String>> issueConsumer, String... fields) {
    myIssueConsumer = issueConsumer;
    myFields = fields.length == 0
            ? ImmutableSet.of("issue_id")
            : ImmutableSet.<String>builder().add("issue_id").add(fields).build();
    // Sized so the map holds all fields without resizing: 3 fields give capacity 4, whose 0.75
    // threshold is 3.
    myFieldValues = new HashMap<>((int) (myFields.size() / 0.75f));
  }

  @Override
  protected void doSetNextReader(LeafReaderContext context) throws IOException {
    myDocValues.clear();

    // Fields without sorted doc values in this segment are left out, so their keys are absent from
    // the map passed on.
    for (String field : myFields) {
      SortedDocValues docValues = context.reader().getSortedDocValues(field);
      if (docValues != null) {
        myDocValues.put(field, docValues);
      }
    }
  }

  @Override
  public boolean needsScores() {
    return false;
  }

  @Override
  public void collect(int doc) {
    // The same map instance is cleared and refilled for every hit, so a consumer that keeps it
    // must copy it first.
    myFieldValues.clear();
    try {
      for (Map.Entry<String, SortedDocValues> fieldValues : myDocValues.entrySet()) {
        final SortedDocValues values = fieldValues.getValue();
        if (values.advanceExact(doc)) {
          String value = values.binaryValue().utf8ToString();
          String field = fieldValues.getKey();
          myFieldValues.put(field, value);
        }
      }
      // Without an issue_id value, parseLong gets null and throws NumberFormatException, so the
      // hit is logged and not passed on.
      final String issueId = myFieldValues.get("issue_id");
      myIssueConsumer.accept(myFieldValues, Long.parseLong(issueId));
    } catch (IOException | NumberFormatException e) {
      logger.warn("error reading issue document " + doc, e);
    }
  }


}
