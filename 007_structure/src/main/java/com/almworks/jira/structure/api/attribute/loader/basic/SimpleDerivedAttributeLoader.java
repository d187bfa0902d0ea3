package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A derived loader that computes the value from one other attribute's value; no value there gives no value.
 */
public abstract class SimpleDerivedAttributeLoader<T, D> extends AbstractDerivedAttributeLoader<T> {
  @NotNull
  protected final AttributeSpec<? extends D> myDependency;

  protected SimpleDerivedAttributeLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeSpec<? extends D> dependency) {
    super(spec);
    myDependency = dependency;
  }

  @NotNull
  @Override
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myDependency);
  }

  @Nullable
  public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
    AttributeValue<? extends D> dependency = context.getDependencyAttributeValue(myDependency);
    // An error in the dependency passes on as an error, not as undefined, and getValue is not
    // called.
    if (dependency.isError()) return AttributeValue.error();
    D value = dependency.getValue();
    // getValue only ever gets non-null values; its result is wrapped with ofNullable.
    return value == null ? AttributeValue.undefined() : AttributeValue.ofNullable(getValue(value, context));
  }

  @Nullable
  protected abstract T getValue(@NotNull D value, @NotNull DerivedAttributeContext context);

  /** A loader of the spec whose values are the dependency's values as they are. */
  @NotNull
  public static <T> SimpleDerivedAttributeLoader<T, T> idLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeSpec<T> dependency) {
    // Values pass through unchanged; empty and error dependencies behave as in loadValue.
    return new SimpleDerivedAttributeLoader<T, T>(spec, dependency) {
      @Override
      protected T getValue(@NotNull T value, @NotNull DerivedAttributeContext context) {
        return value;
      }
    };
  }
}
