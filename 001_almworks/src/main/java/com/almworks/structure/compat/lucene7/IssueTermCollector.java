/*
 * Passes each search hit to a callback as a map of field name to value, together with the parsed
 * issue id. The values are read from sorted doc values rather than stored Documents. On each
 * segment, doSetNextReader caches the doc values of the requested fields that exist there, and
 * collect fills one reused map from them.
 */
package com.almworks.structure.compat.lucene7;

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
    // Capacity is the field count divided by the 0.75 load factor; for example, 4 fields give
    // (int) 5.33 = 5.
    myFieldValues = new HashMap<String, String>((int) (myFields.size() / 0.75F));
  }

  @Override
  protected void doSetNextReader(LeafReaderContext context) throws IOException {
    // Doc values belong to a single segment, so the previous segment's entries must be dropped. A
    // field with no sorted doc values here is simply left out of the map.
    myDocValues.clear();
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
    // The same map instance goes to the consumer on every hit and is cleared here, so the consumer
    // must copy any values it keeps.
    myFieldValues.clear();
    try {
      for (Map.Entry<String, SortedDocValues> fieldValues : myDocValues.entrySet()) {
        SortedDocValues values = fieldValues.getValue();
        if (values.advanceExact(doc)) {
          String value = values.binaryValue().utf8ToString();
          String field = fieldValues.getKey();
          myFieldValues.put(field, value);
        }
      }
      // If issue_id has no value for this doc, it is null and Long.parseLong throws
      // NumberFormatException, so the hit is logged and skipped.
      String issueId = myFieldValues.get("issue_id");
      myIssueConsumer.accept(myFieldValues, Long.parseLong(issueId));
    } catch (IOException | NumberFormatException e) {
      logger.warn("error reading issue document " + doc, e);
    }
  }
}
