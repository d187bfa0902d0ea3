package com.almworks.jira.structure.api.attribute.loader.basic;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.PropagateAttributeLoader;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.Collections;
import java.util.Set;
import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A row's value of the dependent attribute, or, where the row has none, the value its parent has (so a value passes
 * down the hierarchy until a row holds its own).
 */
public class InheritedValueLoader<T> implements PropagateAttributeLoader<T> {
  @NotNull
  private final AttributeSpec<T> mySpec;
  @NotNull
  private final AttributeSpec<T> myDependency;

  public InheritedValueLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeSpec<T> dependency) {
    mySpec = spec;
    myDependency = dependency;
  }

  @NotNull
  @Override
  public AttributeSpec<T> getAttributeSpec() {
    return mySpec;
  }

  @Nullable
  @Override
  public Set<? extends AttributeSpec<?>> getAttributeDependencies() {
    return Collections.singleton(myDependency);
  }

  @Nullable
  @Override
  public BiFunction<StructureRow, PropagateAttributeContext, AttributeValue<T>> loadChildren(@NotNull AttributeValue<T> parentValue,
    @NotNull PropagateAttributeContext.Parent context)
  {
    // Called once per child row. parentValue is this loader's value for the parent, so a chain of
    // rows with no own value all carry the nearest ancestor's own value.
    return (row, rowContext) -> {
      AttributeValue<T> own = rowContext.getDependencyAttributeValue(myDependency);
      // Only a null value falls back to the parent; any non-null dependency result is kept as the
      // row's own value.
      return own.getValue() != null ? own : parentValue;
    };
  }
}
