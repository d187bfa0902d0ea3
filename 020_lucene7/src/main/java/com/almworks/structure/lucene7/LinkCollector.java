/*
 * Turns the matches of a compound query into child-parent issue pairs. For each hit it reads the
 * hit's issue ID as the parent. It then walks the scorer set by setScorer down two levels to find
 * term scorers positioned on the same document. Terms of those scorers whose text begins with the
 * prefix yield child IDs, and each pair goes to the consumer as (child, parent). Terms are cached
 * per weight, and the current segment comes from doSetNextReader, which must run before collect.
 */
package com.almworks.structure.lucene7;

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
     * Keyed by weight identity rather than equals; entries are kept for the collector's lifetime,
     * across all segments.
     */
    private final IdentityHashMap<Weight, Set<Term>> myQueryTermsCache = new IdentityHashMap<>();
    private final String myIndexValuePrefix;
    /**
     * Offset into the term text where the child ID begins.
     */
    private final int myIssueIdStart;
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

    @Override
    public void collect(int doc) throws IOException {
      long parentId = getIssueId(doc);
      // A parent ID of 0 means the document was missing or its ID was unreadable; getIssueId has
      // already logged it.
      if (parentId == 0)
        // should not happen
        return;

      collectTermScorers(doc).forEach(scorer -> {
        Weight weight = scorer.getWeight();

        for (Term term : getTerms(weight)) {
          long childId = extractIssueId(term.text());
          // A child ID of 0 means the term lacked the prefix or its tail did not give a number;
          // such terms produce no link.
          if (childId != 0) {
            myChildParentIdConsumer.accept(childId, parentId);
          }
        }
      });
    }

    private Stream<Scorer> collectTermScorers(int doc) throws IOException {

      // Children of the top scorer that run a TermQuery are kept as they are, and any other child
      // is replaced by its own children, so term scorers nested more than two levels deep are not
      // reached. The docID filter keeps only sub-scorers positioned on the current hit.
      return getChildren(myScorer).stream()
        .flatMap(child -> child.getWeight().getQuery() instanceof TermQuery ? Stream.of(child) : getChildren(child).stream())
        .filter(scorer -> scorer.docID() == doc);
    }

    private Collection<Scorer> getChildren(Scorer scorer) {
      try {
        return scorer.getChildren().stream().map(childScorer -> childScorer.child).collect(Collectors.toList());
      } catch (Exception e) {
        logger.warn("Can't get child sub-scorers", e);
        return Collections.emptyList();
      }

    }

    private long extractIssueId(String indexValue) {
      if (StringUtils.isNotEmpty(indexValue) && indexValue.startsWith(myIndexValuePrefix)) {
        // Example: prefix "abc" with issueIdStart 3 turns "abc123" into "123", which is parsed to
        // 123; 0L is passed to lv as its default.
        return StructureUtil.lv(indexValue.substring(myIssueIdStart), 0L);
      }

      return 0;
    }

    private long getIssueId(int docId) throws IOException {
      // Loads every stored field of the document, then reads only "issue_id".
      final Document document = myLeafReaderContext.reader().document(docId);
      if (document == null) {
        logger.warn("Bogus Lucene issue document: doc #{}, base {}", docId, myLeafReaderContext.docBase);
        return 0;
      }

      final String issueIdString = document.get("issue_id");
      long issueId = StructureUtil.lv(issueIdString, 0L);

      if (issueId == 0) {
        logger.warn("Issue document with bogus ID: doc #{}, base {}, ID: {}", docId, myLeafReaderContext.docBase, issueIdString);
      }

      return issueId;
    }

    @NotNull
    private Collection<Term> getTerms(Weight weight) {
      Set<Term> terms = myQueryTermsCache.get(weight);
      if (terms == null) {
        terms = new HashSet<>();
        // extractTerms fills the set once, and later hits with the same weight reuse it.
        weight.extractTerms(terms);
        myQueryTermsCache.put(weight, terms);
      }

      return terms;
    }

    @Override
    public void doSetNextReader(LeafReaderContext context) throws IOException {
      myLeafReaderContext = context;
    }

    @Override
    public boolean needsScores() {
      return false;
    }
  }
