/*
 * Implements the relation under which an item is related only to itself. Evaluation in either
 * direction yields exactly the indices present in both X and Y, and match dispatches to the onItem
 * case.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntIntersectionIterator;
import com.almworks.integers.IntIterable;
import com.almworks.integers.IntIterator;

/**
 * An item is related to itself
 */
public class ItemRelation implements BinaryRelation {
  public static final ItemRelation ITEM = new ItemRelation();

  @Override
  public Sequence eval(IntIterator X, IntIterator Y, QueryContext context) {
    return new IntIteratorSequence(new IntIntersectionIterator(new IntIterable[]{X, Y}));
  }

  @Override
  public Sequence evalInverse(IntIterator X, IntIterator Y, QueryContext context) {
    return eval(X, Y, context);
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onItem.get();
  }
}
