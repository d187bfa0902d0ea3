/*
 * Collects child-to-parent issue id pairs from a Lucene search. For each matching document it
 * reads the stored issue id as the parent. It then walks the scorer tree for the term-clause
 * sub-scorers that sit on that same document, extracts their terms, and turns each term carrying
 * the configured prefix into a child id for the consumer. Lucene must call doSetNextReader and
 * setScorer before collect, because collect reads both the leaf reader and the scorer.
 */
package com.almworks.structure.commons.lucene;

import com.almworks.jira.structure.api.util.StructureUtil;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.SimpleCollector;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.Weight;
import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkCollector extends SimpleCollector {
  private static final Logger logger = LoggerFactory.getLogger(LinkCollector.class);

  private Scorer myScorer;
  private LeafReaderContext myLeafReaderContext;
  /**
   * Keyed by Weight identity, so a Weight reused across segments has its terms extracted only
   * once; entries are never removed while the collector lives.
   */
  private final IdentityHashMap<Weight, Set<Term>> myQueryTermsCache = new IdentityHashMap<>();
  private final String myIndexValuePrefix;
  /**
   * Index into the whole term text where the id begins, counted from the start of the text and not
   * from the end of the prefix.
   */
  private final int myIssueIdStart;
  // child-parent
  private final BiConsumer<Long, Long> myChildParentIdConsumer;

  public LinkCollector(String indexValuePrefix, int issueIdStart, BiConsumer<Long, Long> childParentIdConsumer) {
    myIndexValuePrefix = indexValuePrefix;
    myIssueIdStart = issueIdStart;
    myChildParentIdConsumer = childParentIdConsumer;
  }

  @Override
  public void setScorer(Scorer scorer) throws IOException {
    myScorer = scorer;
  }

  /**
   * A parent id of 0 means the document or its id could not be read, so the document adds no
   * pairs. A child term present in several matching clauses is reported once per clause.
   */
  public void collect(int doc) throws IOException {
    long parentId = getIssueId(doc);
    if (parentId == 0) return;
    collectTermScorers(doc).forEach(scorer -> {
      Weight weight = scorer.getWeight();
      for (Term term : getTerms(weight)) {
        long childId = extractIssueId(term.text());
        if (childId == 0) continue;
        myChildParentIdConsumer.accept(childId, parentId);
      }
    });
  }

  /**
   * Only sub-scorers whose docID equals doc matched this document; the others are positioned
   * elsewhere. Only two levels of the tree are searched.
   */
  private Stream<Scorer> collectTermScorers(int doc) throws IOException {
    return getChildren(myScorer).stream()
      // if child query is TermQuery, it is the target clause scorer 
      // if child query is BooleanQuery, it must contain the target clause scorer
      .flatMap(child -> child.getWeight().getQuery() instanceof TermQuery ? Stream.of(child) : getChildren(child).stream())
      .filter(scorer -> scorer.docID() == doc)
    ;
  }

  private Collection<Scorer> getChildren(Scorer scorer) {
    try {
      return scorer.getChildren().stream().map(childScorer -> childScorer.child).collect(Collectors.toList());
    } catch (Exception e) { // whatever is thrown, log and continue
      logger.warn("Can't get child sub-scorers", e);
      return Collections.emptyList();
    }
  }

  /**
   * Example: with a three-character prefix and myIssueIdStart 3, the text after the prefix is
   * handed to lv. A term without the prefix, or an empty term, yields 0, which collect skips.
   */
  private long extractIssueId(String indexValue) {
    if (StringUtils.isNotEmpty(indexValue) && indexValue.startsWith(myIndexValuePrefix)) {
      return StructureUtil.lv(indexValue.substring(myIssueIdStart), 0);
    }
    return 0;
  }

  /**
   * docId is relative to the current leaf, which is why the warnings also log docBase. A return of
   * 0 signals any failure.
   */
  private long getIssueId(int docId) throws IOException {
    final Document document = myLeafReaderContext.reader().document(docId);
    if (document == null) {
      logger.warn("Bogus Lucene issue document: doc #{}, base {}", docId, myLeafReaderContext.docBase);
      return 0;
    }
    String issueIdString = document.get("issue_id");
    final long issueId = StructureUtil.lv(issueIdString, 0);
    if (issueId == 0) {
      logger.warn("Issue document with bogus ID: doc #{}, base {}, ID: {}", docId, myLeafReaderContext.docBase, issueIdString);
    }
    return issueId;
  }

  @NotNull
  private Collection<Term> getTerms(Weight weight) {
    // The HashSet compares terms by value, so equal terms from different clauses of one Weight
    // collapse into one.
    Set<Term> terms = myQueryTermsCache.get(weight);
    if (terms == null) {
      // some queries like BooleanQuery put same inverted index term in several places,
      // like in+1.2 and -in+1.2, and we must eliminate the duplicates. 
      // identity is no good here because of the BooleanQuery scenario.
      terms = new HashSet<>();
      weight.extractTerms(terms);
      myQueryTermsCache.put(weight, terms);
    }
    return terms;
  }

  @Override
  public void doSetNextReader(LeafReaderContext context) throws IOException {
    myLeafReaderContext = context;
  }

  /**
   * collect uses only document positions, never scores.
   */
  @Override
  public boolean needsScores() {
    return false;
  }

}
