/*
 * Filters input indices through a JQL query run by the query context. On the first advance the
 * whole input is collected and mapped to issue IDs. Those IDs are sorted together with a
 * permutation of original positions and passed to filterIssues in one batch. Matches are marked in
 * place by storing each matched index as -idx-1. Later advance calls walk the indices in input
 * order and emit only the marked ones, so output keeps the input order.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntProgression;
import com.almworks.integers.IntegersUtils;
import com.almworks.integers.LongArray;
import com.almworks.integers.LongCollections;
import com.almworks.integers.LongIterator;
import com.almworks.integers.func.IntFunction2;
import com.almworks.integers.func.IntProcedure2;
import com.almworks.jira.structure.util.IntUtils;
import com.atlassian.query.Query;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JqlQuery implements UnaryRelation {
  private static final Logger log = LoggerFactory.getLogger(JqlQuery.class);

  private final Query myQuery;

  public JqlQuery(Query query) {
    myQuery = query;
  }

  public Query getQuery() {
    return myQuery;
  }

  @Override
  public Sequence eval(final IntIterator X, final QueryContext context) {
    return new Sequence.BaseSequence() {
      final IntArray indices = IntArray.copy(IncSequence.wrap(X));
      final int n = indices.size();
      // perm[k] is the position in indices of the k-th issue after sorting; it starts as the
      // identity 0..n-1.
      final IntArray perm = IntArray.copy(new IntProgression.ArithmeticIterator(0, 1, n));
      final LongArray issues = new LongArray(n);
      int i = 0;

      @Override
      public boolean advance(Acceptor acceptor) {
        if (i == n)
          return false;
        if (i == 0)
          runQuery();
        int idx = indices.get(i);
        // Negative means the query matched; -idx-1 recovers the index, e.g. -6 gives 5, and index
        // 0 is stored as -1 so it still reads as marked.
        if (idx < 0)
          acceptor.push(-idx - 1);
        i++;
        return true;
      }

      private void runQuery() {
        for (IntIterator i : indices)
          issues.add(context.id(i.value()));

        // Sorts issues and perm with the same swaps, so issues becomes ascending for binarySearch
        // while perm still maps each slot back to its input position.
        IntegersUtils.quicksort(n, new IntFunction2() {
          public int invoke(int i, int j) {
            return LongCollections.compare(issues.get(i), issues.get(j));
          }
        }, new IntProcedure2() {
          public void invoke(int i, int j) {
            issues.swap(i, j);
            perm.swap(i, j);
          }
        });

        LongArray result = context.filterIssues(myQuery, true, issues);

        if (log.isTraceEnabled())
          log.trace(String.format("%S %s <- %s", UnaryRelations.toSjqlString(JqlQuery.this, context), this, IntUtils.append(null, result)));

        int i = 0;
        for (LongIterator ri : result) {
          long issue = ri.value();
          // The search starts at the previous hit, so result is walked as ascending. After a hit
          // the loop steps back to the first equal ID, so every input position carrying that issue
          // is marked.
          i = issues.binarySearch(issue, i, n);
          if (i >= 0) {
            while (i > 0 && issues.get(i - 1) == issue)
              i--;
            for (; i < n && issues.get(i) == issue; i++) {
              int indicesIdx = perm.get(i);
              indices.set(indicesIdx, -indices.get(indicesIdx) - 1);
            }
          } else {
            // An ID in result that is not among the input issues stops marking; the remaining
            // results are ignored.
            assert false : issue;
            log.error("Unexpected issue ID " + issue);
            break;
          }
        }
      }
    };
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onJql.la(this);
  }
}
