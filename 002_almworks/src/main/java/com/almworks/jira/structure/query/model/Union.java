/*
 * A union of unary relations: evaluation gives the sorted, duplicate-free merge of what each child
 * yields, with each input index tried only until some child has produced it.
 */
package com.almworks.jira.structure.query.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntMinusIterator;

import java.util.Collections;
import java.util.List;

public class Union implements UnaryRelation {
  private final List<UnaryRelation> myChildren;

  public Union(List<? extends UnaryRelation> children) {
    // The list is wrapped, not copied, so later changes to the caller's list show through.
    myChildren = Collections.unmodifiableList(children);
  }

  public List<UnaryRelation> getChildren() {
    return myChildren;
  }

  @Override
  public Sequence eval(final IntIterator X, final QueryContextImpl context) {
    // CalcOnce defers the work until the sequence is consumed and runs the calculation a single
    // time.
    return new Sequences.CalcOnce() {
      @Override
      public void calculate(Sequence.Acceptor acceptor) {
        IntArray bufferedInput = new IntArray(100);
        // The input iterator is drained into a buffer because every child needs its own pass over
        // the same indices.
        bufferedInput.addAll(X);

        IntArray mergedOutput = new IntArray();
        IntArray curOutput = new IntArray(100);

        for (UnaryRelation rel : myChildren) {
          // Indices already produced are subtracted from the input, e.g. input {1,2,3,4} where the
          // first child yields {2} leaves {1,3,4} for the second child.
          IntIterator filteredInput = new IntMinusIterator(bufferedInput, mergedOutput);
          curOutput.clear();
          Sequence seq = rel.eval(filteredInput, context);
          UnaryRelations.logChildSequence(Union.this, rel, context, seq);
          Sequences.drainTo(seq, curOutput);
          // Sorting and removing duplicates from each child's output before merging keeps
          // mergedOutput sorted and free of repeats.
          curOutput.sortUnique();
          mergedOutput.merge(curOutput);
        }

        Sequences.push(acceptor, mergedOutput);
      }
    };
  }

  @Override
  public <R> R match(Cases<R> cases) {
    return cases.onUnion.la(this);
  }
}
