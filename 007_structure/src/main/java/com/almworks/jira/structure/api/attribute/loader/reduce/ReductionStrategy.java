package com.almworks.jira.structure.api.attribute.loader.reduce;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * How an aggregate combines a row's own value with its children's values. The spec names it in the
 * {@link #STRATEGY_PARAM} parameter: {@code strict} reduces the children first and then merges the row's
 * value in; otherwise the row's value and the children's values are merged at once.
 */
public abstract class ReductionStrategy<T> {
  public static final String STRATEGY_PARAM = "type";
  public static final String STRICT = "strict";

  /** The strategy type the spec asks for, or null for the default one. */
  @Nullable
  public static String getStrategyType(@NotNull AttributeSpec<?> spec) {
    // Null when the spec has no such parameter.
    return spec.getParams().getString(STRATEGY_PARAM);
  }

  @NotNull
  public static <T> ReductionStrategy<T> forStrategyType(@Nullable String type) {
    // Anything but exactly "strict", null included, gives the merging strategy.
    return STRICT.equals(type) ? new Strict<>() : new Merging<>();
  }

  /**
   * @return the row's aggregate value; an error among the children gives an error
   */
  @NotNull
  public abstract AttributeValue<T> apply(@NotNull Supplier<AttributeValue<T>> self, @NotNull List<AttributeValue<T>> childrenValues,
    @NotNull ValueReducer<T> reducer);

  /**
   * Returns null as soon as any child is an error. Null entries and null values are dropped, so
   * children 5, null, 7 give [5, 7].
   */
  @Nullable
  static <T> List<T> values(@NotNull List<AttributeValue<T>> childrenValues) {
    List<T> r = new ArrayList<>(childrenValues.size());
    for (AttributeValue<T> v : childrenValues) {
      if (v != null && v.isError()) return null;
      if (v != null && v.getValue() != null) r.add(v.getValue());
    }
    return r;
  }

  private static final class Merging<T> extends ReductionStrategy<T> {
    @NotNull
    public AttributeValue<T> apply(@NotNull Supplier<AttributeValue<T>> self, @NotNull List<AttributeValue<T>> childrenValues,
      @NotNull ValueReducer<T> reducer)
    {
      List<T> values = values(childrenValues);
      // An error among the children gives an error, without calling the reducer or reading the own
      // value.
      if (values == null) return AttributeValue.error();
      return AttributeValue.ofNullable(reducer.merge(() -> self.get().getValue(), values));
    }
  }

  private static final class Strict<T> extends ReductionStrategy<T> {
    @NotNull
    public AttributeValue<T> apply(@NotNull Supplier<AttributeValue<T>> self, @NotNull List<AttributeValue<T>> childrenValues,
      @NotNull ValueReducer<T> reducer)
    {
      List<T> values = values(childrenValues);
      if (values == null) return AttributeValue.error();
      // Reducing the children is lazy as well, so the reducer decides whether to reduce at all.
      return AttributeValue.ofNullable(reducer.merge(() -> self.get().getValue(), () -> reducer.reduce(values)));
    }
  }
}
