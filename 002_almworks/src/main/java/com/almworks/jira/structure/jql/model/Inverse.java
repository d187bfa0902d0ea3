/*
 * Wraps a binary relation with its two arguments swapped. eval forwards to the wrapped relation's
 * evalInverse with X and Y exchanged, and evalInverse forwards to its eval the same way, so
 * wrapping twice restores the original evaluation.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntIterator;

public class Inverse implements BinaryRelation {
  private final BinaryRelation myRelation;

  public Inverse(BinaryRelation relation) {
    myRelation = relation;
  }

  @Override
  public Sequence eval(IntIterator X, IntIterator Y, QueryContext context) {
    return myRelation.evalInverse(Y, X, context);
  }

  @Override
  public Sequence evalInverse(IntIterator X, IntIterator Y, QueryContext context) {
    return myRelation.eval(Y, X, context);
  }

  public BinaryRelation getRelation() {
    return myRelation;
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onInverse.la(this);
  }
}
