package com.almworks.jira.structure.api.attribute.loader.builder;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.DerivedAttributeLoader;

import java.util.Collections;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a derived loader over any number of dependencies; the value function reads them from the
 * context. {@link UniDerivedAttributeLoaderBuilder} is the one-dependency form.
 */
public class DerivedAttributeLoaderBuilder<T> extends AbstractLoaderBuilder<T, DerivedAttributeLoaderBuilder<T>> {
  private Function<DerivedAttributeContext, ? extends T> myValueFunction;

  public DerivedAttributeLoaderBuilder<T> dependency(@NotNull AttributeSpec<?> dependency) {
    myDependencies.add(dependency);
    return this;
  }

  public DerivedAttributeLoaderBuilder<T> dependencies(AttributeSpec<?>... dependencies) {
    Collections.addAll(myDependencies, dependencies);
    return this;
  }

  public DerivedAttributeLoaderBuilder<T> valueFunction(@NotNull Function<DerivedAttributeContext, ? extends T> function) {
    myValueFunction = function;
    return this;
  }

  @NotNull
  public DerivedAttributeLoader<T> build() {
    if (myValueFunction == null) throw new IllegalStateException("no value function for " + mySpec);
    return new Loader<>(this);
  }

  private static final class Loader<T> extends BuiltLoader<T> implements DerivedAttributeLoader<T> {
    private final Function<DerivedAttributeContext, ? extends T> myValueFunction;

    Loader(DerivedAttributeLoaderBuilder<T> b) {
      super(b);
      myValueFunction = b.myValueFunction;
    }

    @Nullable
    public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
      for (AttributeSpec<?> dependency : myDependencies) {
        if (context.getDependencyAttributeValue(dependency).isError()) return AttributeValue.error();
      }
      return AttributeValue.ofNullable(myValueFunction.apply(context));
    }
  }
}
