/*
 * Evaluates a binary relation on X whose second input comes from a unary relation. The unary
 * relation is evaluated over the whole universe given by the context, wrapped as an iterator and
 * passed as Y, and the binary relation's sequence is returned as the result.
 */
package com.almworks.jira.structure.jql.model;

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
  public Sequence eval(IntIterator X, QueryContext context) {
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
