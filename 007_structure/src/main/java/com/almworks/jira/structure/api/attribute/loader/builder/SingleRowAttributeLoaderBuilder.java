package com.almworks.jira.structure.api.attribute.loader.builder;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;
import com.almworks.jira.structure.api.row.StructureRow;

import java.util.function.BiFunction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds a single-row loader from a function of the row and its context.
 */
public class SingleRowAttributeLoaderBuilder<T> extends AbstractLoaderBuilder<T, SingleRowAttributeLoaderBuilder<T>> {
  private BiFunction<StructureRow, SingleRowAttributeContext, ? extends T> myValueFunction;
  /**
   * False unless dependsOnWholeForest is called.
   */
  private boolean myWholeForestDependent;

  public SingleRowAttributeLoaderBuilder() {
  }

  public SingleRowAttributeLoaderBuilder(@NotNull AttributeSpec<T> spec) {
    spec(spec);
  }

  public SingleRowAttributeLoaderBuilder<T> valueFunction(@NotNull BiFunction<StructureRow, SingleRowAttributeContext, ? extends T> function) {
    myValueFunction = function;
    return this;
  }

  /** A row's value may depend on any row of the forest. */
  public SingleRowAttributeLoaderBuilder<T> dependsOnWholeForest() {
    myWholeForestDependent = true;
    return this;
  }

  @NotNull
  public SingleRowAttributeLoader<T> build() {
    // The function is checked before the spec, which BuiltLoader then requires. Without a spec,
    // the message shows null.
    if (myValueFunction == null) throw new IllegalStateException("no value function for " + mySpec);
    return new Loader<>(this);
  }

  private static final class Loader<T> extends BuiltLoader<T> implements SingleRowAttributeLoader<T> {
    private final BiFunction<StructureRow, SingleRowAttributeContext, ? extends T> myValueFunction;
    private final boolean myWholeForestDependent;

    Loader(SingleRowAttributeLoaderBuilder<T> b) {
      super(b);
      myValueFunction = b.myValueFunction;
      myWholeForestDependent = b.myWholeForestDependent;
    }

    @Override
    public boolean isWholeForestDependent() {
      // This is true only if dependsOnWholeForest was called on the builder; nothing in the value
      // function sets it.
      return myWholeForestDependent;
    }

    @Nullable
    public AttributeValue<T> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
      // The function's result, null included, is wrapped with ofNullable.
      return AttributeValue.ofNullable(myValueFunction.apply(row, context));
    }
  }
}
