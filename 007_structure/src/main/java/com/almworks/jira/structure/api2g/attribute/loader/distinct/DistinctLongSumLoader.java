/*
 * Provides the long specialization of the distinct sum, where the working total, the item values
 * and the result are all Long.
 */
package com.almworks.jira.structure.api2g.attribute.loader.distinct;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;

import org.jetbrains.annotations.NotNull;

public class DistinctLongSumLoader extends AbstractDistinctSumLoader<Long, Long, Long> {
  public DistinctLongSumLoader(AttributeSpec<Long> spec, AttributeSpec<Long> dependentAttribute) {
    // The non-distinct source is the same spec with the parameter distinct set to false.
    super(spec, spec.withParam("distinct", Boolean.FALSE), dependentAttribute);
  }

  @Override
  protected Long initializeWithNonDistinctValue(Long nonDistinctValue) {
    // A null non-distinct value passes through, which makes the result undefined.
    return nonDistinctValue;
  }

  @NotNull
  @Override
  protected Long removeDuplicates(@NotNull Long total, @NotNull Long duplicatedValue, int extraInstances) {
    // A total of 20 with an item of value 4 and 2 extra instances yields 12.
    return total - duplicatedValue*extraInstances;
  }

  @Override
  protected AttributeValue<Long> finalize(@NotNull Long total) {
    return AttributeValue.of(total);
  }
}
