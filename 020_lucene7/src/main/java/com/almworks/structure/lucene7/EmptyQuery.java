/*
 * Supplies a query that matches no document; Queries.createBooleanQuery adds it as a MUST_NOT
 * clause. createWeight returns an EmptyWeight, and for each segment that weight builds an
 * EmptyScorer. The scorer's plain iterator and its two-phase iterator are both empty, so no
 * document is reported and the score is 0.
 */
package com.almworks.structure.lucene7;

import java.io.IOException;
import java.util.Set;

import org.apache.lucene.index.LeafReaderContext;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.DocIdSetIterator;
import org.apache.lucene.search.Explanation;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.Scorer;
import org.apache.lucene.search.TwoPhaseIterator;
import org.apache.lucene.search.Weight;

class EmptyQuery extends Query {
  @Override
  public Weight createWeight(IndexSearcher searcher, boolean needsScores, float boost) throws IOException {
    return new EmptyWeight(this);
  }

  /**
   * Equality and hash are by identity, so two EmptyQuery instances never count as the same query,
   * for example as cache keys.
   */
  @Override
  public boolean equals(Object obj) {
    return this == obj;
  }

  @Override
  public int hashCode() {
    return System.identityHashCode(this);
  }

  /**
   * Prints only the field name passed in.
   */
  @Override
  public String toString(String field) {
    return field;
  }

  private static class EmptyWeight extends Weight {
    private EmptyWeight(EmptyQuery query) {
      super(query);
    }

    @Override
    public void extractTerms(Set<Term> terms) {
    }

    @Override
    public Explanation explain(LeafReaderContext context, int doc) throws IOException {
      throw new UnsupportedOperationException("explain");
    }

    @Override
    public Scorer scorer(LeafReaderContext context) throws IOException {
      return new EmptyScorer(this);
    }

    /**
     * Returning false tells Lucene not to cache this weight's results per segment.
     */
    @Override
    public boolean isCacheable(LeafReaderContext ctx) {
      return false;
    }
  }

  private static class EmptyScorer extends Scorer {
    EmptyScorer(Weight weight) {
      super(weight);
    }

    @Override
    public float score() throws IOException {
      return 0;
    }

    @Override
    public DocIdSetIterator iterator() {
      return DocIdSetIterator.empty();
    }

    @Override
    public TwoPhaseIterator twoPhaseIterator() {
      return new EmptyTwoPhaseIterator();
    }

    /**
     * Integer.MAX_VALUE equals DocIdSetIterator.NO_MORE_DOCS, the position of an exhausted scorer.
     */
    @Override
    public int docID() {
      return Integer.MAX_VALUE;
    }
  }


  /**
   * The approximation is empty and matches() returns false, so no document passes the second
   * phase; matchCost 0 marks the check as cheap.
   */
  private static class EmptyTwoPhaseIterator extends TwoPhaseIterator {
    EmptyTwoPhaseIterator() {
      super(DocIdSetIterator.empty());
    }

    @Override
    public boolean matches() throws IOException {
      return false;
    }

    @Override
    public float matchCost() {
      return 0;
    }
  }
}
