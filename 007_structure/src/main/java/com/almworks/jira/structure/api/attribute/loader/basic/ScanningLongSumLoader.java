package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeLoader;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Running total of longs down the forest: the preceding row's total plus this row's value of the dependency.
 */
public class ScanningLongSumLoader implements ScanningAttributeLoader<Long> {
  @NotNull
  private final AttributeSpec<Long> mySpec;
  @NotNull
  private final AttributeSpec<Long> myRowValueAttribute;

  public ScanningLongSumLoader(@NotNull AttributeSpec<Long> spec, @NotNull AttributeSpec<Long> rowValueAttribute) {
    mySpec = spec;
    myRowValueAttribute = rowValueAttribute;
  }

  @NotNull
  public AttributeSpec<Long> getAttributeSpec() {
    return mySpec;
  }

  @NotNull
  @Override
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myRowValueAttribute);
  }

  public AttributeValue<Long> loadValue(@NotNull AttributeValue<Long> precedingValue, @NotNull ScanningAttributeContext context) {
    Long preceding = precedingValue.getValue();
    Long own = context.getDependencyValue(myRowValueAttribute);
    // The value is undefined only when both sides are empty. Otherwise a missing side counts as
    // zero, so a row without its own value repeats the preceding total: preceding 7 and own null
    // give 7.
    if (preceding == null && own == null) return AttributeValue.undefined();
    return AttributeValue.of((preceding == null ? 0 : preceding) + (own == null ? 0 : own));
  }
}
