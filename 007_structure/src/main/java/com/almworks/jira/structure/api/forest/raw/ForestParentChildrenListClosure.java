package com.almworks.jira.structure.api.forest.raw;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link ForestParentChildrenClosure} whose carry is the list of the values of the children, in the order of
 * the children (the upward fold visits them from the last one, so each value is put in front).
 *
 * @param <T> the value computed for a row
 */
public abstract class ForestParentChildrenListClosure<T> implements ForestParentChildrenClosure<T, List<T>> {
  @Override
  public List<T> combine(@NotNull ForestIterationControl fold, T value, @Nullable List<T> carry) {
    // The first value of a sibling group gets a fresh list; later values reuse it.
    if (carry == null) carry = new ArrayList<>();
    // Inserting at 0 undoes the last-to-first visiting: children c1, c2, c3 are combined as c3,
    // c2, c1 and end as [c1, c2, c3].
    carry.add(0, value);
    return carry;
  }
}
