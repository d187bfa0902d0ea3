package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIterator;
import com.almworks.integers.IntOpenHashSet;
import com.almworks.jira.structure.api.query.QueryContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Rows of the same issue: a row of X is related to the rows of Y that show the same issue (a row that is no issue only
 * to itself). Symmetric.
 */
public class IssueRelation implements BinaryRelation {
  /**
   * Stateless, with a private constructor, so ISSUE is its only instance.
   */
  public static final IssueRelation ISSUE = new IssueRelation();

  private IssueRelation() {
  }

  /**
   * The members of Y related to some member of X (as evalInverse, the relation being symmetric, gives the members of
   * its second argument).
   */
  @Override
  public Sequence evalInverse(final IntIterator X, final IntIterator Y, final QueryContext context) {
    return new Sequences.CalcOnce() {
      @Override
      public void calculate(Sequence.Acceptor acceptor) {
        QueryContextImpl ctx = (QueryContextImpl) context;
        // the first member of X for each issue
        Map<Long, Integer> issues = new HashMap<>();
        IntOpenHashSet rows = new IntOpenHashSet();
        // X is read in full before Y is touched; Y is then streamed once.
        while (X.hasNext()) {
          int x = X.nextValue();
          long issue = ctx.issueId(x);
          // Issue id 0 marks a row that is no issue; such a row matches only itself, through the
          // rows set.
          if (issue != 0L) issues.putIfAbsent(issue, x);
          else rows.add(x);
        }
        while (Y.hasNext()) {
          int y = Y.nextValue();
          long issue = ctx.issueId(y);
          if (issue != 0L) {
            Integer x = issues.get(issue);
            // Each y gets at most one pair, with the first x of its issue: if x rows 3 and 5 both
            // show issue 10, a y showing issue 10 is paired only with 3.
            if (x != null) acceptor.push(y, x);
          } else if (rows.contains(y)) {
            acceptor.push(y, y);
          }
        }
      }
    };
  }

  @Override
  public Sequence eval(IntIterator X, IntIterator Y, QueryContext context) {
    // The relation is symmetric, so eval is evalInverse with its arguments swapped.
    return evalInverse(Y, X, context);
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onIssue.get();
  }
}
