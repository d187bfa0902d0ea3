/*
 * Scans the chained stream once, comparing each element with the argument through
 * ExprEqualityComparer, and returns the zero-based index of the first or last match, or undefined
 * when nothing matches.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.ExprChainableFunction;
import com.almworks.jira.structure.expr.ExprFunctionArguments;
import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.stream.Stream;

/**
 * Finds the index of the first or the last element equal to the given value.
 */
class IndexOfFunction implements ExprChainableFunction {
  private final boolean myFindFirst;

  private IndexOfFunction(boolean findFirst) {
    myFindFirst = findFirst;
  }

  @Override
  public ExprValue reduce(Stream<ExprValue> stream, ExprFunctionArguments arguments) {
    arguments.require(1); // value to look for
    ExprValue value = arguments.get(0);
    ExprEqualityComparer comparer = new ExprEqualityComparer((ExprFunctionSupport) arguments);

    int idx = 0;
    int lastMatchedIdx = -1;
    // findFirst stops at the first match, while findLast keeps overwriting the index until the
    // end. Searching [a,b,a] for a gives 0 and 2 respectively.
    for (ExprValue e : (Iterable<ExprValue>) stream::iterator) {
      if (comparer.compareTwo(e, value)) {
        lastMatchedIdx = idx;
        if (myFindFirst) {
          break;
        }
      }
      idx++;
    }

    return lastMatchedIdx == -1 ? ExprValue.undefined() : ExprValue.of(lastMatchedIdx);
  }

  static IndexOfFunction findFirst() {
    return new IndexOfFunction(true);
  }

  static IndexOfFunction findLast() {
    return new IndexOfFunction(false);
  }
}
