package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;

import java.util.Collections;
import java.util.List;

/**
 * Each child is evaluated on what the previous child kept, so the result is the members of X that every child keeps.
 */
public class Intersection implements UnaryRelation {
  private final List<UnaryRelation> myChildren;

  public Intersection(List<? extends UnaryRelation> children) {
    myChildren = Collections.unmodifiableList(children);
  }

  public List<UnaryRelation> getChildren() {
    return myChildren;
  }

  @Override
  public Sequence eval(final IntIterator X, final QueryContextImpl context) {
    return new Sequences.CalcOnce() {
      @Override
      public void calculate(Sequence.Acceptor acceptor) {
        IntArray output = new IntArray(100);
        // X is read in full before any child runs; with no children it is pushed back as given,
        // unsorted and with any repeats.
        output.addAll(X);
        for (UnaryRelation rel : myChildren) {
          IntArray curOutput = new IntArray(100);
          Sequence seq = rel.eval(output.iterator(), context);
          UnaryRelations.logChildSequence(Intersection.this, rel, context, seq);
          Sequences.drainTo(seq, curOutput);
          // Each child's output is sorted and deduplicated, so the next child, and the result, get
          // ascending rows each listed once.
          curOutput.sortUnique();
          output = curOutput;
        }
        Sequences.push(acceptor, output);
      }
    };
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onIntersection.la(this);
  }
}
