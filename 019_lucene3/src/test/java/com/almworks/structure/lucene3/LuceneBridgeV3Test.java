package com.almworks.structure.lucene3;

import com.almworks.structure.lucene.LuceneBridge;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumberTools;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.RAMDirectory;
import org.apache.lucene.util.Version;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class LuceneBridgeV3Test {
  private final LuceneBridge myBridge = new LuceneBridgeV3();

  @Test
  void collectsIssueIdsAndRequestedFieldsOfHitsSkippingBogusIds() throws Exception {
    RAMDirectory dir = new RAMDirectory();
    IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_36, new KeywordAnalyzer()));
    writer.addDocument(issue("10", "open", "first"));
    writer.addDocument(issue("11", "closed", "second"));
    writer.addDocument(issue("12", "open", "third"));
    writer.addDocument(issue("bogus", "open", "fourth"));
    writer.close();

    Map<Query, BooleanClause.Occur> clauses = new LinkedHashMap<>();
    clauses.put(new TermQuery(new Term("status", "open")), BooleanClause.Occur.SHOULD);
    Map<Long, String> found = new LinkedHashMap<>();
    Map<Long, String> notLoaded = new LinkedHashMap<>();
    IndexSearcher searcher = new IndexSearcher(IndexReader.open(dir));
    searcher.search(myBridge.createBooleanQuery(clauses), myBridge.createIssueHitCollector((doc, id) -> {
      found.put(id, doc.get("summary"));
      notLoaded.put(id, doc.get("status"));
    }, "summary"));

    assertEquals(Map.of(10L, "first", 12L, "third"), found);
    assertNull(notLoaded.get(10L));
    assertEquals(-42L, myBridge.numberToolsParse(NumberTools.longToString(-42L)));
  }

  private static Document issue(String id, String status, String summary) {
    Document doc = new Document();
    doc.add(new Field("issue_id", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
    doc.add(new Field("status", status, Field.Store.YES, Field.Index.NOT_ANALYZED));
    doc.add(new Field("summary", summary, Field.Store.YES, Field.Index.NOT_ANALYZED));
    return doc;
  }
}
