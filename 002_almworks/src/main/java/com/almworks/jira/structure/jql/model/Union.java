/*
 * Evaluates a union lazily: the returned sequence runs its calculation once, handing each child
 * the caller's ids minus those already accepted by earlier children. Each child's output is
 * sorted, deduplicated and merged into one sorted set, which is pushed to the acceptor at the end.
 */
package com.almworks.jira.structure.jql.model;

import com.almworks.integers.IntArray;
import com.almworks.integers.IntIterator;
import com.almworks.integers.IntListIterator;
import com.almworks.integers.util.IntSetBuilder;
import com.almworks.integers.util.SortedIntListMinusIterator;

import java.util.Collections;
import java.util.List;

/**
 * Union node for the query model.
 * Returns a sequence of issues that conform to at least one child rule.
 */
public class Union implements UnaryRelation {
  private final List<UnaryRelation> myChildren;

  public Union(List<? extends UnaryRelation> children) {
    myChildren = Collections.unmodifiableList(children);
  }

  public List<UnaryRelation> getChildren() {
    return myChildren;
  }

  public Sequence eval(final IntIterator X, final QueryContext context) {
    return new Sequences.CalcOnce() {
      public void calculate(Sequence.Acceptor acceptor) {
        IntArray bufferedInput = new IntArray(100);
        // X is an iterator and can be read only once, so it is buffered to feed every child.
        bufferedInput.addAll(X);
        IntSetBuilder mergedOutputBuilder = new IntSetBuilder();
        IntArray curOutput = new IntArray(100);
        for (UnaryRelation rel : myChildren) {
          IntIterator inputIt = bufferedInput.iterator();
          IntListIterator outputIt = mergedOutputBuilder.toTemporaryReadOnlySortedCollection().iterator();
          // A fresh view of the merged set is taken on every pass because the builder grows at the
          // end of each pass. For example, with input {1,2,3,4}, if child A yields {2}, child B
          // sees {1,3,4}; if B yields {4}, the result is {2,4}.
          IntIterator filteredInput = new SortedIntListMinusIterator(inputIt, outputIt);
          curOutput.clear();
          Sequence seq = rel.eval(filteredInput, context);
          UnaryRelations.logChildSequence(Union.this, rel, context, seq);
          Sequences.drainTo(seq, curOutput);
          // Children may return unsorted or repeated ids, and the merge expects a sorted
          // collection.
          curOutput.sortUnique();
          mergedOutputBuilder.mergeFromSortedCollection(curOutput);
        }
        Sequences.push(acceptor, mergedOutputBuilder.toTemporaryReadOnlySortedCollection());
      }
    };
  }

  public <R> R match(Cases<R> cases) {
    return cases.onUnion.la(this);
  }
}
