/*
 * Runs during a Lucene search over issue documents to find parent/child links. The first valid hit
 * after each setScorer has its issue id appended to unprocessedParents. On each later hit, the
 * optional sub-queries whose scorer sat on that same document give up their terms. Terms with the
 * configured prefix yield child ids, which go to the consumer paired with the parent id.
 * Sub-scorer positions are captured at the end of each collect and used by the next one.
 */
package com.almworks.structure.compat.lucene3;

import com.almworks.integers.LongArray;
import com.almworks.jira.structure.api.util.StructureUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkCollector extends Collector {
  private static final Logger logger = LoggerFactory.getLogger(LinkCollector.class);
  private Scorer myScorer;
  private IndexReader myReader;
  private int myDocBase;
  /**
   * True until the first valid hit after setScorer; each new scorer sets it back.
   */
  private boolean myFirstDocInScorer;

  private static class QueryDoc {
    Query query;
    int doc;

    QueryDoc(Query query, int doc) {
      this.query = query;
      this.doc = doc;
    }
  }

  /**
   * Each optional sub-query with the doc its scorer was on, captured at the end of the previous
   * collect.
   */
  private final List<QueryDoc> myLastQueryDocs = new ArrayList<>();
  /**
   * Keyed by object identity, so each Query instance has its terms extracted once and kept for the
   * collector's lifetime.
   */
  private final IdentityHashMap<Query, Set<Term>> myQueryTermsCache = new IdentityHashMap<>(); // for optimizing query.extractTerms
  private final LongArray myUnprocessedParents;
  private final String myIndexValuePrefix;
  /**
   * Offset into a matching term's text where the child id begins.
   */
  private final int myIssueIdStart;
  private final BiConsumer<Long, Long> myChildParentIdConsumer;

  public LinkCollector(LongArray unprocessedParents, String indexValuePrefix, int issueIdStart,
    BiConsumer<Long, Long> childParentIdConsumer)
  {
    myUnprocessedParents = unprocessedParents;
    myIndexValuePrefix = indexValuePrefix;
    myIssueIdStart = issueIdStart;
    myChildParentIdConsumer = childParentIdConsumer;
  }

  @Override
  public void setScorer(Scorer scorer) throws IOException {
    myScorer = scorer;
    myFirstDocInScorer = true;
    myLastQueryDocs.clear();
  }

  @Override
  public void collect(final int doc) throws IOException {
    final long parentId = getIssueId(doc);
    // Dropping the recorded positions here stops them from matching a later doc.
    if (parentId == 0) {
      myLastQueryDocs.clear();
      return;
    }
    if (myFirstDocInScorer) {
      myUnprocessedParents.add(parentId);
      myFirstDocInScorer = false;
    } else {
      // for all optional queries that matched *the same* document as the corresponding mandatory query,
      // find identifiers of children in indexed field values, and build pairs [child/parent]
      myLastQueryDocs.stream()
        .filter(queryDoc -> queryDoc.doc == doc)
        .forEach(queryDoc -> {
          for (Term term : getTerms(queryDoc.query)) {
            String indexValue = term.text();
            // For example, with prefix "x_" and start 2, the term "x_10042" leaves "10042"; a term
            // that yields 0 is skipped.
            if (StringUtils.isNotEmpty(indexValue) && indexValue.startsWith(myIndexValuePrefix)) {
              long childId = StructureUtil.lv(indexValue.substring(myIssueIdStart), 0);
              if (childId != 0) {
                myChildParentIdConsumer.accept(childId, parentId);
              }
            }
          }
        });
    }
    // Only the positions seen at this hit are kept; the next collect matches them against its own
    // doc.
    myLastQueryDocs.clear();
    myScorer.visitScorers(new Scorer.ScorerVisitor<Query, Query, Scorer>() {
      @Override
      public void visitOptional(Query parent, Query child, Scorer scorer) {
        myLastQueryDocs.add(new QueryDoc(child, scorer.docID()));
      }
    });
  }

  /**
   * Reads only issue_id through the shared selector. A result of 0 means the document is missing
   * or its id is unusable, and the warning logs the segment base for tracing.
   */
  private long getIssueId(int docId) throws IOException {
    Document document = myReader.document(docId, IssueIdFieldSelector.INSTANCE);
    if (document == null) {
      logger.warn("Bogus Lucene issue document: doc #{}, base {}", docId, myDocBase);
      return 0;
    }
    String issueIdString = document.get("issue_id");
    long issueId = StructureUtil.lv(issueIdString, 0);
    if (issueId == 0) {
      logger.warn("Issue document with bogus ID: doc #{}, base {}, ID: {}", docId, myDocBase, issueIdString);
    }
    return issueId;
  }

  @NotNull
  private Collection<Term> getTerms(Query query) {
    Set<Term> terms = myQueryTermsCache.get(query);
    if (terms == null) {
      terms = new HashSet<>();
      query.extractTerms(terms);
      myQueryTermsCache.put(query, terms);
    }
    return terms;
  }

  @Override
  public void setNextReader(IndexReader indexReader, int docBase) throws IOException {
    myReader = indexReader;
    myDocBase = docBase;
  }

  @Override
  public boolean acceptsDocsOutOfOrder() {
    // Positions recorded from sub-scorers are compared with the following doc, which relies on
    // docs arriving in order.
    return false;
  }
}
