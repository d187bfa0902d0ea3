package com.almworks.jira.structure.api.attribute.loader;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.builder.AbstractLoaderBuilder;
import com.almworks.jira.structure.api.attribute.loader.builder.ItemAttributeLoaderBuilder;
import com.almworks.jira.structure.api.attribute.loader.builder.SingleRowAttributeLoaderBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Loader builders for apps built on Structure.
 */
public class SharedAttributeLoaders {
  /**
   * The same as AttributeLoaders.itemLoader, offered under this class for apps built on Structure.
   */
  @NotNull
  public static <T> ItemAttributeLoaderBuilder<T, Object> itemLoader(@NotNull AttributeSpec<T> spec) {
    return AttributeLoaders.itemLoader(spec);
  }

  @NotNull
  public static <T> SingleRowAttributeLoaderBuilder<T> singleRowLoader(@NotNull AttributeSpec<T> spec) {
    return AttributeLoaders.singleRowLoader(spec);
  }

  /** A loader that gives the same value for every row. */
  @NotNull
  public static <T> ConstantLoaderBuilder<T> constantLoader(@NotNull AttributeSpec<T> spec, @NotNull AttributeValue<T> value) {
    // Every row gets this one AttributeValue instance, whatever its item.
    return new ConstantLoaderBuilder<>(spec, value);
  }

  public static class ConstantLoaderBuilder<T> extends AbstractLoaderBuilder<T, ConstantLoaderBuilder<T>> {
    @NotNull
    private final AttributeValue<T> myValue;

    ConstantLoaderBuilder(@NotNull AttributeSpec<T> spec, @NotNull AttributeValue<T> value) {
      spec(spec);
      myValue = value;
    }

    @NotNull
    public DerivedAttributeLoader<T> build() {
      return new Loader<>(this);
    }

    /**
     * A derived loader with no dependencies of its own.
     */
    private static final class Loader<T> extends BuiltLoader<T> implements DerivedAttributeLoader<T> {
      private final AttributeValue<T> myValue;

      Loader(ConstantLoaderBuilder<T> b) {
        super(b);
        myValue = b.myValue;
      }

      @Nullable
      public AttributeValue<T> loadValue(@NotNull DerivedAttributeContext context) {
        // Reads nothing from the context, so no trail or expiry is added to the value.
        return myValue;
      }
    }
  }
}
