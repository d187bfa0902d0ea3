/*
 * Identity relation on issues, exposed as the singleton ISSUE: a pair matches when the same
 * element is in both X and Y, found with a sorted-merge intersection iterator. The relation is
 * symmetric, so evalInverse just delegates to eval.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntIterator;
import com.almworks.integers.util.SortedIntListIntersectionIterator;

public class IssueRelation implements BinaryRelation {
  public static final IssueRelation ISSUE = new IssueRelation();

  private IssueRelation() {
  }

  @Override
  public Sequence eval(IntIterator X, IntIterator Y, QueryContext context) {
    return new IntIteratorSequence(new SortedIntListIntersectionIterator(X, Y));
  }

  @Override
  public Sequence evalInverse(IntIterator X, IntIterator Y, QueryContext context) {
    return eval(X, Y, context);
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onIssue.get();
  }
}
