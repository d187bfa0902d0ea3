package com.almworks.structure.compat.lucene3;

import com.almworks.structure.compat.lucene.LuceneBridge;
import com.atlassian.jira.datetime.LocalDate;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.lucene.analysis.KeywordAnalyzer;
import org.apache.lucene.document.DateTools;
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

/** The bridge on Lucene 3, loaded by the name that 001's CommonsLuceneBridge loads on such a host. */
class LuceneBridgeV3Test {
  private final LuceneBridge myBridge;

  LuceneBridgeV3Test() throws Exception {
    // Loaded by name through reflection, as the host loads it; this needs a public no-argument
    // constructor.
    myBridge = (LuceneBridge) Class.forName("com.almworks.structure.compat.lucene3.LuceneBridgeV3").getConstructor().newInstance();
  }

  @Test
  void collectsIssueIdsAndRequestedFieldsOfHitsSkippingBogusIds() throws Exception {
    RAMDirectory dir = new RAMDirectory();
    // KeywordAnalyzer keeps each value as a single term, like the NOT_ANALYZED fields.
    IndexWriter writer = new IndexWriter(dir, new IndexWriterConfig(Version.LUCENE_36, new KeywordAnalyzer()));
    writer.addDocument(issue("10", "open", "first"));
    writer.addDocument(issue("11", "closed", "second"));
    writer.addDocument(issue("12", "open", "third"));
    // A non-numeric issue_id still matches the query; the collectors must skip it.
    writer.addDocument(issue("bogus", "open", "fourth"));
    writer.close();

    Map<Query, BooleanClause.Occur> clauses = new LinkedHashMap<>();
    clauses.put(new TermQuery(new Term("status", "open")), BooleanClause.Occur.SHOULD);
    Map<Long, String> found = new LinkedHashMap<>();
    Map<Long, String> notLoaded = new LinkedHashMap<>();
    IndexSearcher searcher = new IndexSearcher(IndexReader.open(dir));
    // Only summary is requested, so status is expected to read as null.
    searcher.search(myBridge.createBooleanQuery(clauses), myBridge.createIssueHitCollector((doc, id) -> {
      found.put(id, doc.get("summary"));
      notLoaded.put(id, doc.get("status"));
    }, "summary"));

    // 11 is closed and the bogus id is dropped, which leaves 10 and 12.
    assertEquals(Map.of(10L, "first", 12L, "third"), found);
    assertNull(notLoaded.get(10L));
    List<Long> ids = new ArrayList<>();
    searcher.search(myBridge.createBooleanQuery(clauses), myBridge.createIssueIdCollector(ids::add));
    // Index order, with the bogus id skipped.
    assertEquals(List.of(10L, 12L), ids);
    // A negative number round-trips through NumberTools' sortable string form.
    assertEquals(-42L, myBridge.numberToolsParse(NumberTools.longToString(-42L)));
  }

  // dates as the Lucene 3 index holds them: DateTools' strings, days as yyyyMMdd; others are no value
  @Test
  void readsTheIndexFormsOfDates() {
    // A whole-second value, so SECOND resolution loses nothing in the round trip.
    Date date = new Date(1710495000000L);
    assertEquals(date, myBridge.stringToDate(DateTools.dateToString(date, DateTools.Resolution.SECOND)));
    assertNull(myBridge.stringToDate("soon"));
    assertEquals(new LocalDate(2024, 3, 15), myBridge.stringToLocalDate("20240315"));
    // A dashed form is not yyyyMMdd, so it gives null.
    assertNull(myBridge.stringToLocalDate("2024-03-15"));
  }

  private static Document issue(String id, String status, String summary) {
    Document doc = new Document();
    doc.add(new Field("issue_id", id, Field.Store.YES, Field.Index.NOT_ANALYZED));
    doc.add(new Field("status", status, Field.Store.YES, Field.Index.NOT_ANALYZED));
    doc.add(new Field("summary", summary, Field.Store.YES, Field.Index.NOT_ANALYZED));
    return doc;
  }
}
