package com.almworks.jira.structure.api.aggregate;

import com.almworks.integers.LongList;
import com.atlassian.jira.issue.Issue;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A value of an issue calculated over its sub-tree in a structure (a sum, a progress...). The calculator visits the
 * issues children first, so an aggregate reads its children's values, and the values of the aggregates it depends
 * on, from the result it is given. Aggregates are kept as map keys: equal aggregates must calculate the same.
 */
public interface Aggregate<T> {
  /**
   * @param issue the issue to calculate for
   * @param children ids of the issue's children in the structure
   * @param values values calculated so far: of this aggregate for the children, and of the dependencies
   * @return the value, or null if there is none
   */
  @Nullable
  T calculate(@NotNull Issue issue, @NotNull LongList children, @NotNull AggregateResult values);

  /**
   * @return aggregates whose values this one reads for the same issue; they are calculated before it
   */
  @Nullable
  List<Aggregate> getDependencies();
}
