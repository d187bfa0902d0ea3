/*
 * Binary relation that pairs each value only with itself, evaluated as the intersection of the two
 * input iterators; match dispatches to the onSelf case.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIntersectionIterator;
import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.api.query.QueryContext;

public class SelfRelation implements BinaryRelation {
  public static final SelfRelation SELF = new SelfRelation();

  @Override
  public Sequence eval(IntIterator X, IntIterator Y, QueryContext context)
  {
    // e.g. X = {1, 3, 5} and Y = {3, 4, 5} yield 3 and 5.
    return new IntIteratorSequence(new IntIntersectionIterator(new IntIterable[]{X, Y}));
  }

  @Override
  public Sequence evalInverse(IntIterator X, IntIterator Y, QueryContext context)
  {
    // The relation is symmetric, so the inverse is the same intersection.
    return eval(X, Y, context);
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onSelf.get();
  }
}
