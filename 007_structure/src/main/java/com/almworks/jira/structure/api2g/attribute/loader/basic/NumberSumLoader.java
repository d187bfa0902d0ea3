/*
 * Sums the row's own Number value with the aggregate values of its children. NumberAccumulator
 * keeps integer sums as longs and switches to a double sum once a fractional value appears.
 */
package com.almworks.jira.structure.api2g.attribute.loader.basic;

import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.loader.AbstractAggregateLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api2g.attribute.loader.AttributeValue;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class NumberSumLoader extends AbstractAggregateLoader<Number> {
  private final AttributeSpec<Number> myRowValueAttribute;

  public NumberSumLoader(AttributeSpec<Number> stringSpec, AttributeSpec<Number> rowValueAttribute) {
    super(stringSpec);
    myRowValueAttribute = rowValueAttribute;
  }

  @Override
  @NotNull
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myRowValueAttribute);
  }

  @Override
  public AttributeValue<Number> loadValue(List<AttributeValue<Number>> childrenValues, AttributeLoader.AggregateContext<Number> context) {
    NumberAccumulator total = new NumberAccumulator();
    // context.getValue supplies the row value directly. A null value, like a null child value, is
    // ignored by the accumulator.
    total.add(context.getValue(myRowValueAttribute));
    for (AttributeValue<Number> childValue : childrenValues) {
      total.add(childValue.getValue());
    }
    // The result is undefined only if the row value and every child value were null.
    return total.toValue();
  }
}
