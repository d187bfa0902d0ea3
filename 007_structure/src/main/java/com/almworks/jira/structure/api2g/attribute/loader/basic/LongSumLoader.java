/*
 * Computes a row's long total by adding the row's own value of a dependent attribute to the
 * aggregate values already computed for its children. The row value and each child value are
 * folded into one running total through NumericFunctions.longAddOrNull.
 */
package com.almworks.jira.structure.api2g.attribute.loader.basic;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.loader.AbstractAggregateLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;
import com.almworks.jira.structure.util.NumericFunctions;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class LongSumLoader extends AbstractAggregateLoader<Long> {
  private final AttributeSpec<Long> myRowValueAttribute;

  public LongSumLoader(AttributeSpec<Long> stringSpec, AttributeSpec<Long> rowValueAttribute) {
    super(stringSpec);
    myRowValueAttribute = rowValueAttribute;
  }

  @Override
  @NotNull
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myRowValueAttribute);
  }

  @Override
  public AttributeValue<Long> loadValue(List<AttributeValue<Long>> childrenValues, AttributeLoader.AggregateContext<Long> context) {
    AttributeValue<Long> rowValue = context.getAttributeValue(myRowValueAttribute);
    // The result is defined if the row value or any child value is defined. If none is defined,
    // the result is undefined even though a total was still folded.
    boolean defined = rowValue.isDefined();
    long total = NumericFunctions.longAddOrNull(0, rowValue.getValue());
    for (AttributeValue<Long> childValue : childrenValues) {
      total = NumericFunctions.longAddOrNull(total, childValue.getValue());
      defined |= childValue.isDefined();
    }
    // With a row value of 5 and children 2 and 3, the result is 10.
    if (defined)
      return AttributeValue.of(total);
    else
      return AttributeValue.undefined();
  }
}
