package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIterator;
import com.almworks.jira.structure.api.query.QueryContext;

/**
 * The relation with its arguments swapped: eval(X, Y) is the wrapped relation's evalInverse(Y, X), which yields the
 * members of X.
 */
public class Inverse implements BinaryRelation {
  private final BinaryRelation myRelation;

  public Inverse(BinaryRelation relation) {
    myRelation = relation;
  }

  public BinaryRelation getRelation() {
    return myRelation;
  }

  @Override
  public Sequence eval(IntIterator X, IntIterator Y, QueryContext context) {
    // The arguments are swapped on the way in, so an Inverse of an Inverse acts as the original
    // relation.
    return myRelation.evalInverse(Y, X, context);
  }

  @Override
  public Sequence evalInverse(IntIterator X, IntIterator Y, QueryContext context) {
    // The mirror of eval: the wrapped relation's eval, with X and Y exchanged.
    return myRelation.eval(Y, X, context);
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onInverse.la(this);
  }
}
