/*
 * Distinct sum over long values. The non-distinct total is used directly as the running value, and
 * each duplicated item's value is subtracted once per extra occurrence.
 */
package com.almworks.jira.structure.attribute.distinct;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.attribute.TransitivelySensitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@TransitivelySensitive
public class DistinctLongSumLoader extends AbstractDistinctSumLoader<Long, Long, Long> {
  public DistinctLongSumLoader(AttributeSpec<Long> spec, AttributeSpec<Long> dependentAttribute, boolean forceRowBasedValues) {
    super(spec, dependentAttribute, forceRowBasedValues);
  }

  @Nullable
  @Override
  protected Long initializeWithNonDistinctValue(@Nullable Long value) {
    return value;
  }

  @NotNull
  @Override
  protected Long removeDuplicates(@NotNull Long before, @NotNull Long argument, int extraInstancesCount) {
    // For example, a total of 10 with a duplicated value of 3 seen twice extra gives 10 - 3 * 2 =
    // 4; long arithmetic wraps silently on overflow.
    return before - argument * extraInstancesCount;
  }

  @NotNull
  @Override
  protected AttributeValue<Long> fulfill(@NotNull Long value) {
    return AttributeValue.of(value);
  }
}
