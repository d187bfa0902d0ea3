package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.ScanningAttributeLoader;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A scanning loader that computes each row's value from the preceding row's value (null before the first row).
 */
public abstract class AbstractScanningLoader<T> implements ScanningAttributeLoader<T> {
  @NotNull
  protected final AttributeSpec<T> mySpec;

  protected AbstractScanningLoader(@NotNull AttributeSpec<T> spec) {
    mySpec = spec;
  }

  @NotNull
  public AttributeSpec<T> getAttributeSpec() {
    return mySpec;
  }

  @Nullable
  public AttributeValue<T> loadValue(@NotNull AttributeValue<T> precedingValue, @NotNull ScanningAttributeContext context) {
    // Only the plain preceding value reaches the subclass. The result is wrapped with ofNullable.
    return AttributeValue.ofNullable(loadValueForPassingRow(precedingValue.getValue(), context));
  }

  /**
   * Receives null before the first row, and also when the preceding row's value is null, so both
   * cases must be handled.
   */
  @Nullable
  protected abstract T loadValueForPassingRow(@Nullable T precedingValue, @NotNull ScanningAttributeContext context);

  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + mySpec + ")";
  }
}
