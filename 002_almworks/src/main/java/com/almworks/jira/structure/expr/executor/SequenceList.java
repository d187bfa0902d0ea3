/*
 * A read-only list of the integers between two ends inclusive, stepping by +1 or -1, where each
 * element is computed from its index.
 */
package com.almworks.jira.structure.expr.executor;

import com.almworks.jira.structure.expr.value.ExprValue;

import java.util.AbstractList;

class SequenceList extends AbstractList<ExprValue> {
    private final int myFrom;
    private final int myTo;

    public SequenceList(int from, int to) {
        myFrom = from;
        myTo = to;
    }

    @Override
    public ExprValue get(int index) {
        if (index < 0) {
            throw new IndexOutOfBoundsException("index: " + index);
        }

        int value;
        // Ascending 3..6 gives 5 at index 2, and index 4 would reach 7 and throw. Descending 6..3
        // gives 4 at index 2, and equal ends give a single element.
        if (myFrom < myTo) {
            value = myFrom + index;
            if (value > myTo) {
                throw new IndexOutOfBoundsException("index: " + index);
            }
        } else {
            value = myFrom - index;
            if (value < myTo) {
                throw new IndexOutOfBoundsException("index: " + index);
            }
        }

        return ExprValue.of(Integer.valueOf(value));
    }

    @Override
    public int size() {
        // 3..6 has size 4 and 5..5 has size 1.
        return Math.abs(myTo - myFrom) + 1;
    }
}
