/*
 * Evaluates a conjunction of unary relations as a pipeline. The input indices go to the first
 * child, and each later child is evaluated only on what the previous child produced, so the last
 * child's output is the intersection. The work runs once, lazily, inside a CalcOnce sequence. Two
 * IntArray buffers take turns as input and output between rounds.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;

import java.util.Collections;
import java.util.List;

public class Intersection implements UnaryRelation {
  private final List<UnaryRelation> myChildren;

  public Intersection(List<? extends UnaryRelation> children) {
    myChildren = Collections.unmodifiableList(children);
  }

  public List<UnaryRelation> getChildren() {
    return myChildren;
  }

  @Override
  public Sequence eval(final IntIterator X, final QueryContext context) {
    return new Sequences.CalcOnce() {
      @Override
      protected void calculate(Acceptor acceptor) {
        IntIterator input = X;
        IntArray prevOutput = new IntArray(100);
        IntArray curOutput = new IntArray(100);
        for (UnaryRelation rel : myChildren) {
          curOutput.clear();
          Sequence seq = rel.eval(input, context);
          UnaryRelations.logChildSequence(Intersection.this, rel, context, seq);
          Sequences.drainTo(seq, curOutput);
          // Swap buffers: the array just filled becomes the next child's input, and the old one is
          // cleared at the top of the loop and reused for output. With no children, prevOutput
          // stays empty and nothing is pushed.
          IntArray t = prevOutput;
          prevOutput = curOutput;
          curOutput = t;
          input = prevOutput.iterator();
        }
        Sequences.push(acceptor, prevOutput);
      }
    };
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onIntersection.la(this);
  }
}
