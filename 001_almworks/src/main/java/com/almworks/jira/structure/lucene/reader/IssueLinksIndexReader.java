/*
 * For each requested issue, collects the IDs of issues whose index documents carry a link of the
 * given type and direction to it, and stores them in myValues as a map from child ID to a list of
 * parent IDs. readIssues0 searches the issue_links field in batches. LinkCollector turns each
 * matching document into a parent and finds its children from the sub-query terms that matched it.
 * The first match of each scorer cannot be resolved that way, so its parent is queued in
 * myUnprocessedParents and its children are fetched afterwards through the fallback accessor.
 */
package com.almworks.jira.structure.lucene.reader;

import com.almworks.integers.LongArray;
import com.almworks.integers.LongIterator;
import com.almworks.integers.LongList;
import com.almworks.integers.LongListIterator;
import com.almworks.integers.LongSizedIterable;
import com.almworks.integers.WritableLongList;
import com.almworks.integers.WritableLongListIterator;
import com.almworks.integers.WritableLongObjMap;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.lucene.IssueIdFieldSelector;
import com.almworks.jira.structure.lucene.StructureLuceneHelper;
import com.atlassian.jira.issue.index.indexers.impl.IssueLinkIndexer;
import com.atlassian.jira.issue.link.Direction;
import com.atlassian.jira.issue.search.SearchException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.Collector;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TermQuery;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IssueLinksIndexReader extends IssueIndexReader<LongList> {
  private static final Logger log = LoggerFactory.getLogger(IssueLinksIndexReader.class);
  private final long myLinkTypeId;
  private final Direction myDirection;
  private final LinkedChildrenAccessor myFallbackLinkAccessor;
  /**
   * Parents whose children must come from the fallback accessor; cleared at the start of every
   * read.
   */
  private final LongArray myUnprocessedParents;
  private final String myIndexValuePrefix;
  private final int myIssueIdStart;

  /**
   * The issue IDs of the last read; set only once readIssues0 finishes.
   */
  private LongSizedIterable myChildren;

  public IssueLinksIndexReader(long linkTypeId, Direction direction, LinkedChildrenAccessor fallbackLinkAccessor) {
    myLinkTypeId = linkTypeId;
    myDirection = direction;
    // A child's term text is this prefix followed by the child ID, so myIssueIdStart is where the
    // ID begins.
    myIndexValuePrefix = IssueLinkIndexer.createValue(linkTypeId, direction) + ",i:";
    myIssueIdStart = myIndexValuePrefix.length();
    myFallbackLinkAccessor = fallbackLinkAccessor;
    myUnprocessedParents = new LongArray();
  }


  protected void readIssues0(LongSizedIterable issueIds, StructureLuceneHelper luceneHelper)
    throws SearchException
  {
    int maxClauseCount = BooleanQuery.getMaxClauseCount();
    myUnprocessedParents.clear();
    LinkCollector linkCollector = new LinkCollector();

    // Build several queries if the number of issueIds is greater than the Lucene limit
    LongIterator issueIt = issueIds.iterator();
    while (issueIt.hasNext()) {
      BooleanQuery bq = new BooleanQuery();
      // With a clause limit of 1024 and 2500 IDs, this builds three queries of 1024, 1024 and 452
      // terms, all fed to the same collector.
      for (int i = 0; i < maxClauseCount && issueIt.hasNext(); i++) {
        long issueId = issueIt.nextValue();
        String link = IssueLinkIndexer.createValue(myLinkTypeId, myDirection, issueId);
        bq.add(new TermQuery(new Term("issue_links", link)), BooleanClause.Occur.SHOULD);
      }
      luceneHelper.luceneSearch(bq, linkCollector);
    }
    processUnprocessedParents();
    myChildren = issueIds;
  }

  /**
   * Look up linked children for parents that were not processed with the collector,
   * using the fallback link accessor.
   */
  private void processUnprocessedParents() {
    WritableLongListIterator iterator = myUnprocessedParents.iterator();
    while (iterator.hasNext()) {
      LongIterator parent = iterator.next();
      long parentId = parent.value();
      LongListIterator childIterator = myFallbackLinkAccessor.getChildren(parentId).iterator();
      while (childIterator.hasNext()) {
        LongIterator child = childIterator.next();
        collectLink(child.value(), parentId);
      }
    }
  }

  private void collectLink(long childId, long parentId) {
    // The cast holds because this class only stores LongArray lists; each call appends, with no
    // check for a parent already listed.
    WritableLongList parents = (WritableLongList) myValues.get(childId);
    if (parents == null) {
      parents = new LongArray();
      myValues.put(childId, parents);
    }
    parents.add(parentId);
  }

  public void mergeValuesInto(WritableLongObjMap<LongList> target) {
    // Iterates the requested IDs rather than myValues, so children reached only through the
    // fallback accessor stay out of target, and each requested issue is put even when nothing was
    // collected for it.
    for (LongIterator iterator = myChildren.iterator(); iterator.hasNext();) {
      LongIterator childIt = iterator.next();
      long child = childIt.value();
      target.put(child, myValues.get(child));
    }
  }

  private class LinkCollector extends Collector {
    private Scorer myScorer;
    private IndexReader myReader;
    private int myDocBase;
    private boolean myFirstDocInScorer;

    /** Queries and documents of the sub-scorers seen when the previous document was collected */
    private final List<QueryDoc> myLastQueryDocs = new ArrayList<QueryDoc>();

    /**
     * Keyed by query identity, so the terms of each sub-query object are extracted once across all
     * documents and batches.
     */
    private final IdentityHashMap<Query, Set<Term>> myQueryTermsCache = new IdentityHashMap<Query, Set<Term>>();

    public void setScorer(Scorer scorer) throws IOException {
      myScorer = scorer;
      // Each new scorer starts over: its first document has no recorded sub-scorer positions, and
      // positions from an earlier scorer must not leak in.
      myFirstDocInScorer = true;
      myLastQueryDocs.clear();
    }

    /**
     * Collects results for each visited scorer.<br/>
     * The first document in the scorer is stored in {@code myUnprocessedParents}, since there are no
     * sub-scorer matches recorded for it yet.
     */
    public void collect(int doc) throws IOException {
      long parentId = getIssueId(doc);
      // An unreadable document still clears the recorded positions, so the next document matches
      // nothing and gets no links from the terms.
      if (parentId == 0) {
        myLastQueryDocs.clear();
        return;
      }
      if (myFirstDocInScorer) {
        collect1stDoc(parentId);
      } else {
        collect2ndDoc(doc, parentId);
      }
      myLastQueryDocs.clear();
      // Records where each optional sub-scorer sits after this document; the next call treats
      // sub-scorers sitting on its own document as the clauses that matched.
      myScorer.visitScorers(new Scorer.ScorerVisitor<Query, Query, Scorer>() {
        public void visitOptional(Query parentQuery, Query childQuery, Scorer scorer) {
          myLastQueryDocs.add(new QueryDoc(childQuery, scorer.docID()));
        }
      });
    }

    private void collect1stDoc(long parentId) {
      myUnprocessedParents.add(parentId);
      myFirstDocInScorer = false;
    }

    private void collect2ndDoc(int doc, final long parentId) {
      myLastQueryDocs.stream()
        .filter(queryDoc -> queryDoc.doc == doc)
        .forEach(queryDoc -> {
          for (Term term : getTerms(queryDoc.query)) {
            String indexValue = term.text();
            // Example: for a term text made of the prefix followed by 10042, the substring from
            // myIssueIdStart parses to 10042. Terms with another prefix, or an ID that parses to
            // 0, are skipped.
            if (StringUtils.isNotEmpty(indexValue) && indexValue.startsWith(myIndexValuePrefix)) {
              long childId = StructureUtil.lv(indexValue.substring(myIssueIdStart), 0);
              if (childId != 0) {
                collectLink(childId, parentId);
              }
            }
          }
        });
    }

    /**
     * Returns 0 both for a missing document and for a missing or unparsable issue_id; callers
     * treat 0 as no issue.
     */
    private long getIssueId(int docId) throws IOException {
      Document document = myReader.document(docId, IssueIdFieldSelector.INSTANCE);
      if (document == null) {
        log.warn("Bogus Lucene issue document: doc #{}, base {}", docId, myDocBase);
        return 0;
      }
      //get the issue id
      String issueIdString = document.get("issue_id");
      long issueId = StructureUtil.lv(issueIdString, 0);
      if (issueId == 0) {
        log.warn("Issue document with bogus ID: doc #{}, base {}, ID: {}", docId, myDocBase, issueIdString);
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

    public void setNextReader(IndexReader reader, int docBase) throws IOException {
      myReader = reader;
      myDocBase = docBase;
    }

    /**
     * In-order collection is needed because matching relies on sub-scorer positions left by the
     * previous, lower document.
     */
    public boolean acceptsDocsOutOfOrder() {
      return false;
    }
  }

  private static class QueryDoc {
    Query query;
    int doc;

    public QueryDoc(Query query, int doc) {
      this.query = query;
      this.doc = doc;
    }
  }

  /**
   * Supplies a parent's linked children for parents the collector could not resolve; must not
   * return null.
   */
  public interface LinkedChildrenAccessor {
    @NotNull
    LongList getChildren(long parentId);
  }
}
