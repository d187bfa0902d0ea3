/*
 * Defines a Lucene query that matches no documents. Its weight produces a scorer whose plain
 * iterator is empty and whose two-phase iterator rejects every candidate, so either path yields no
 * hits. Queries adds it as a MUST_NOT clause, where it excludes nothing.
 */
package com.almworks.structure.commons.lucene;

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
     * Equality is by identity, so two instances never compare equal, and hashCode stays consistent
     * with that.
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
     * Renders as the given field argument itself, with no query syntax added.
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

        /**
         * Explanations are unsupported, so explain requests on this weight fail with an exception.
         */
        @Override
        public Explanation explain(LeafReaderContext context, int doc) throws IOException {
            throw new UnsupportedOperationException("explain");
        }

        @Override
        public Scorer scorer(LeafReaderContext context) throws IOException {
            return new EmptyScorer(this);
        }

        /**
         * Reports the weight as not cacheable for any segment.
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
            return 0f;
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
         * The iterator is exhausted from the start, so the current doc is NO_MORE_DOCS rather than
         * -1.
         */
        @Override
        public int docID() {
            return DocIdSetIterator.NO_MORE_DOCS;
        }
    }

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
