/*
 * Combines a binary and a unary relation into a unary one: evaluation feeds the caller's input as
 * the binary relation's first side and the unary relation's output as its second side, and returns
 * the binary sequence.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntIterator;

public class Composition implements UnaryRelation {
  private final BinaryRelation myBinary;
  private final UnaryRelation myUnary;

  public Composition(BinaryRelation binary, UnaryRelation unary) {
    myBinary = binary;
    myUnary = unary;
  }

  public BinaryRelation getBinary() {
    return myBinary;
  }

  public UnaryRelation getUnary() {
    return myUnary;
  }

  @Override
  public Sequence eval(IntIterator X, QueryContextImpl context) {
    // The unary side is evaluated over the whole universe from the context, not over X, so Y does
    // not depend on the caller's input.
    Sequence unarySeq = myUnary.eval(context.universum(), context);
    SequenceIterator Y = new SequenceIterator(unarySeq);
    Sequence binarySeq = myBinary.eval(X, Y, context);
    UnaryRelations.logChildSequence(this, myUnary, context, unarySeq);
    UnaryRelations.logChildSequence(this, BinaryRelations.toSjqlString(myBinary), binarySeq);
    return binarySeq;
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onComposition.la(this);
  }
}
