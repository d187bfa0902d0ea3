package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AggregateAttributeContext;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Sum over the subtree: the row's own value of the dependency plus the children's sums. Integral numbers are
 * summed as long until a fraction appears; nothing but empty values gives no value.
 */
public class NumberSumLoader extends AbstractAggregateLoader<Number> {
  @NotNull
  private final AttributeSpec<Number> myRowValueAttribute;

  public NumberSumLoader(@NotNull AttributeSpec<Number> spec, @NotNull AttributeSpec<Number> rowValueAttribute) {
    super(spec);
    myRowValueAttribute = rowValueAttribute;
  }

  @NotNull
  @Override
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myRowValueAttribute);
  }

  public AttributeValue<Number> loadValue(@NotNull List<AttributeValue<Number>> childrenValues, @NotNull AggregateAttributeContext context) {
    Accumulator total = new Accumulator();
    // The row's own value goes in first; the accumulator ignores null, so an empty own value adds
    // nothing.
    total.add(context.getDependencyValue(myRowValueAttribute));
    for (AttributeValue<Number> child : childrenValues) {
      if (child != null) total.add(child.getValue());
    }
    return total.toValue();
  }

  /** Sums numbers, as long while all are integral. */
  static final class Accumulator {
    private long myLongValue;
    private double myDoubleValue;
    private boolean myDefined;
    private boolean myFloating;

    void add(Number value) {
      if (value == null) return;
      // Any non-null value, zero included, makes the result defined.
      myDefined = true;
      double dv = value.doubleValue();
      long lv = value.longValue();
      // A value is fractional when its double and long parts differ: 2.5 gives 2.5 against 2. From
      // then on the double sum is returned, e.g. 1 and 2.5 give 3.5, while 1 and 2 give long 3.
      if (dv != lv) myFloating = true;
      myDoubleValue += dv;
      // Both sums are kept, so the switch to double can happen at any value without reading the
      // earlier ones again.
      myLongValue += lv;
    }

    AttributeValue<Number> toValue() {
      if (!myDefined) return AttributeValue.undefined();
      return myFloating ? AttributeValue.of((Number) myDoubleValue) : AttributeValue.of((Number) myLongValue);
    }
  }
}
