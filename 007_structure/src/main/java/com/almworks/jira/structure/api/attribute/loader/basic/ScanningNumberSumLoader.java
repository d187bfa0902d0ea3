package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeLoader;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Running total down the forest: the preceding row's total plus this row's value of the dependency.
 */
public class ScanningNumberSumLoader implements ScanningAttributeLoader<Number> {
  @NotNull
  private final AttributeSpec<Number> mySpec;
  @NotNull
  private final AttributeSpec<Number> myRowValueAttribute;

  public ScanningNumberSumLoader(@NotNull AttributeSpec<Number> spec, @NotNull AttributeSpec<Number> rowValueAttribute) {
    mySpec = spec;
    myRowValueAttribute = rowValueAttribute;
  }

  @NotNull
  public AttributeSpec<Number> getAttributeSpec() {
    return mySpec;
  }

  @NotNull
  @Override
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myRowValueAttribute);
  }

  public AttributeValue<Number> loadValue(@NotNull AttributeValue<Number> precedingValue, @NotNull ScanningAttributeContext context) {
    // This uses the same accumulator as NumberSumLoader. The total stays long while both values
    // are integral and becomes double once either has a fraction (preceding 3, own 0.5 gives 3.5).
    // With both empty the value is undefined.
    NumberSumLoader.Accumulator total = new NumberSumLoader.Accumulator();
    total.add(precedingValue.getValue());
    total.add(context.getDependencyValue(myRowValueAttribute));
    return total.toValue();
  }
}
