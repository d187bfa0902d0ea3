package com.almworks.jira.structure.api.attribute.loader.builder;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;

import java.util.function.BiFunction;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a derived loader from one dependency: the value is a function of the dependency's value (no value there
 * gives no value).
 */
public class UniDerivedAttributeLoaderBuilder<T, D> extends AbstractLoaderBuilder<T, UniDerivedAttributeLoaderBuilder<T, D>> {
  private AttributeSpec<D> myDependency;
  private BiFunction<? super D, DerivedAttributeContext, ? extends T> myValueFunction;
  /**
   * True by default, so the value function never sees null unless yieldOnNull(false) is called.
   */
  private boolean myYieldOnNull = true;

  public UniDerivedAttributeLoaderBuilder() {
  }

  public UniDerivedAttributeLoaderBuilder(@NotNull AttributeSpec<T> spec, @NotNull AttributeSpec<D> dependency) {
    spec(spec);
    dependency(dependency);
  }

  @Override
  public UniDerivedAttributeLoaderBuilder<T, D> spec(@NotNull AttributeSpec<? extends T> spec) {
    return super.spec(spec);
  }

  /**
   * @param yieldOnNull true (the default) to give no value where the dependency has none; false to call the value
   * function with null there
   */
  public UniDerivedAttributeLoaderBuilder<T, D> yieldOnNull(boolean yieldOnNull) {
    myYieldOnNull = yieldOnNull;
    return this;
  }

  public UniDerivedAttributeLoaderBuilder<T, D> dependency(@NotNull AttributeSpec<D> dependency) {
    // Replacing the dependency removes the old one from the declared dependencies, so only the
    // current one is declared; other entries are kept.
    if (myDependency != null) myDependencies.remove(myDependency);
    myDependency = dependency;
    myDependencies.add(dependency);
    return this;
  }

  public UniDerivedAttributeLoaderBuilder<T, D> valueFunction(@NotNull Function<? super D, ? extends T> function) {
    // The one-argument form ignores the context; either form replaces the other.
    myValueFunction = (value, context) -> function.apply(value);
    return this;
  }

  public UniDerivedAttributeLoaderBuilder<T, D> valueFunction(@NotNull BiFunction<? super D, DerivedAttributeContext, ? extends T> function) {
    myValueFunction = function;
    return this;
  }

  @NotNull
  public DerivedAttributeLoader<T> build() {
    // The dependency is checked first, then the function; a missing spec fails afterwards in
    // BuiltLoader.
    if (myDependency == null) throw new IllegalStateException("no dependency for " + mySpec);
    if (myValueFunction == null) throw new IllegalStateException("no value function for " + mySpec);
    return new Loader<>(this);
  }

  private static final class Loader<T, D> extends BuiltLoader<T> implements DerivedAttributeLoader<T> {
    private final AttributeSpec<D> myDependency;
    private final BiFunction<? super D, DerivedAttributeContext, ? extends T> myValueFunction;
    private final boolean myYieldOnNull;

    Loader(UniDerivedAttributeLoaderBuilder<T, D> b) {
      super(b);
      myDependency = b.myDependency;
      myValueFunction = b.myValueFunction;
      myYieldOnNull = b.myYieldOnNull;
    }

    @Nullable
    public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
      AttributeValue<D> dependency = context.getDependencyAttributeValue(myDependency);
      // An error in the dependency passes on as an error whatever yieldOnNull is, and the function
      // is not called.
      if (dependency.isError()) return AttributeValue.error();
      D value = dependency.getValue();
      // With yieldOnNull false, the function is called with null and must accept it. Its result is
      // wrapped with ofNullable.
      return value == null && myYieldOnNull ? AttributeValue.undefined() : AttributeValue.ofNullable(myValueFunction.apply(value, context));
    }
  }
}
