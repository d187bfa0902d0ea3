package com.almworks.jira.structure.attribute.distinct;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.attribute.TransitivelySensitive;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Distinct sum of numbers: the sum stays a long while every value is integral and turns into a
 * double once a fraction appears.
 */
@TransitivelySensitive
public class DistinctNumberSumLoader extends AbstractDistinctSumLoader<Number, Number, Number> {
  public DistinctNumberSumLoader(AttributeSpec<Number> spec, AttributeSpec<Number> dependentAttribute, boolean forceRowBasedValues) {
    super(spec, dependentAttribute, forceRowBasedValues);
  }

  @Nullable
  @Override
  protected Number initializeWithNonDistinctValue(@Nullable Number value) {
    // The plain value passes through unchanged, null included.
    return value;
  }

  @NotNull
  @Override
  protected Number removeDuplicates(@NotNull Number before, @NotNull Number argument, int extraInstancesCount) {
    // Both integral: long arithmetic keeps the sum a long, e.g. 10 - 3 * 2 = 4. Long arithmetic
    // wraps on overflow.
    if (isIntegral(before) && isIntegral(argument)) {
      return before.longValue() - argument.longValue() * extraInstancesCount;
    }
    // Otherwise doubles, e.g. 10 - 2.5 * 2 = 5.0.
    return before.doubleValue() - argument.doubleValue() * extraInstancesCount;
  }

  @NotNull
  @Override
  protected AttributeValue<Number> fulfill(@NotNull Number value) {
    return AttributeValue.of(value);
  }

  /**
   * 4.0 counts as integral; NaN and infinities do not.
   */
  private static boolean isIntegral(Number n) {
    return n.doubleValue() == n.longValue();
  }
}
