package com.almworks.structure.lucene7;

import com.almworks.structure.lucene.LuceneBridge;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class LuceneBridgeV7Test {
  /**
   * Each link term is this prefix followed by the linked issue id.
   */
  private static final String PREFIX = "l:5:out,i:";

  private final LuceneBridge myBridge = new LuceneBridgeV7();

  @Test
  void collectsIssueIdsAndRequestedFieldsOfHitsSkippingBogusIds() throws Exception {
    // The bogus issue_id also matches "open"; the collector must skip it.
    IndexSearcher searcher = searcher(issue("10", "open", "first"), issue("11", "closed", "second"),
      issue("12", "open", "third"), issue("bogus", "open", "fourth"));
    Map<Query, BooleanClause.Occur> clauses = new LinkedHashMap<>();
    clauses.put(new TermQuery(new Term("status", "open")), BooleanClause.Occur.SHOULD);
    Map<Long, String> found = new LinkedHashMap<>();
    Map<Long, String> notLoaded = new LinkedHashMap<>();
    searcher.search(myBridge.createBooleanQuery(clauses), myBridge.createIssueHitCollector((doc, id) -> {
      found.put(id, doc.get("summary"));
      notLoaded.put(id, doc.get("status"));
    }, "summary"));

    assertEquals(Map.of(10L, "first", 12L, "third"), found);
    assertNull(notLoaded.get(10L));
  }

  @Test
  void linkCollectorPairsEachMatchedLinkTermWithTheIssueThatHoldsIt() throws Exception {
    // links out to 20 and 21, to 21; to 22, which is not asked for
    Document parent1 = issue("1", "open", "p1");
    // Not stored, so the collector has to read link terms from the index, not from stored fields.
    parent1.add(new StringField("issue_links", PREFIX + "20", Field.Store.NO));
    parent1.add(new StringField("issue_links", PREFIX + "21", Field.Store.NO));
    Document parent2 = issue("2", "open", "p2");
    parent2.add(new StringField("issue_links", PREFIX + "21", Field.Store.NO));
    Document parent3 = issue("3", "open", "p3");
    parent3.add(new StringField("issue_links", PREFIX + "22", Field.Store.NO));
    IndexSearcher searcher = searcher(parent1, parent2, parent3);

    Map<Query, BooleanClause.Occur> clauses = new IdentityHashMap<>();
    for (long child : new long[] {20, 21})
      clauses.put(new TermQuery(new Term("issue_links", PREFIX + child)), BooleanClause.Occur.SHOULD);
    List<String> links = new ArrayList<>();
    searcher.search(myBridge.createBooleanQuery(clauses),
      myBridge.createLinkCollector(null, PREFIX, PREFIX.length(), (child, parent) -> links.add(child + "<" + parent)));

    // Collection order follows documents and terms; sorting makes the check independent of it.
    links.sort(null);
    // 22 is not queried, so parent 3 gives no pair; parent 1 gives one pair for each matched term.
    assertEquals(List.of("20<1", "21<1", "21<2"), links);
  }

  private static IndexSearcher searcher(Document... docs) throws Exception {
    RAMDirectory dir = new RAMDirectory();
    // Closing the writer commits the documents before the reader opens the directory.
    try (IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig())) {
      for (Document doc : docs)
        writer.addDocument(doc);
    }
    return new IndexSearcher(DirectoryReader.open(dir));
  }

  private static Document issue(String id, String status, String summary) {
    Document doc = new Document();
    doc.add(new StringField("issue_id", id, Field.Store.YES));
    doc.add(new StringField("status", status, Field.Store.YES));
    doc.add(new StringField("summary", summary, Field.Store.YES));
    return doc;
  }
}
