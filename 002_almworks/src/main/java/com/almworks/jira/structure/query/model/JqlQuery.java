package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.LongArray;
import com.atlassian.query.Query;

import org.jetbrains.annotations.Nullable;

/**
 * The rows of issues that the JQL query finds for the context's user; a null query (JQL without a WHERE clause) finds
 * every issue.
 */
public class JqlQuery implements UnaryRelation {
  @Nullable
  private final Query myQuery;

  public JqlQuery(@Nullable Query query) {
    myQuery = query;
  }

  @Nullable
  public Query getQuery() {
    return myQuery;
  }

  @Override
  public Sequence eval(final IntIterator X, final QueryContextImpl context) {
    return new Sequences.CalcOnce() {
      @Override
      public void calculate(Sequence.Acceptor acceptor) {
        // X is copied because it is read twice: once to collect issues, once to push the matches.
        IntArray input = new IntArray(X);
        LongArray issues = new LongArray();
        for (IntIterator x : input) {
          long issue = context.issueId(x.value());
          // Rows with issue id 0 are no issues and never match.
          if (issue != 0L) issues.add(issue);
        }
        // Each issue is passed to the filter once, in ascending order.
        issues.sortUnique();
        LongArray matched = myQuery == null ? issues : context.filterIssues(myQuery, issues);
        // binarySearch below needs the filter's result in ascending order.
        matched.sortUnique();
        for (IntIterator x : input) {
          long issue = context.issueId(x.value());
          // Matches go out in X's order, repeated rows included.
          if (issue != 0L && matched.binarySearch(issue) >= 0)
            acceptor.push(x.value());
        }
      }
    };
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onJql.la(this);
  }
}
