package com.almworks.jira.structure.attribute.distinct;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.api.util.TypeUtils;
import com.atlassian.annotations.Internal;
import com.google.common.collect.ImmutableSet;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Holds common static methods and constants for attributes like distinct sum.
 * <p/>
 * <p>Internal helper methods may change without notice
 */
@Internal
public class DistinctAttributes {
  /**
   * Spec parameter that makes distinct sum loaders take values of duplicated items from a map attribute
   * calculated for the row
   */
  public static final String ROW_BASED_DISTINCT_SUM = "rowBased";

  /**
   * Both helper specs use this id. They differ by value format (counts or values) and by the
   * attribute parameter.
   */
  public static final String NON_UNIQUE_ITEMS = "-non-unique-items";

  public static final String MAP_COUNTS_FORMAT_ID = "counts";
  public static final ValueFormat<Map<ItemIdentity, Integer>> MAP_ITEM_COUNT_FORMAT
    = new ValueFormat<>(MAP_COUNTS_FORMAT_ID, TypeUtils.mapType());


  public static final String MAP_VALUES_FORMAT_ID = "values";

  /**
   * Type-unsafe MAP_VALUES_FORMAT (to simplify casting). Add casting explicit value cast:
   * <pre>DistinctAttributes.&lt;Long&gt;nonUniqueValuesValueFormat()</pre>
   */
  @SuppressWarnings("unchecked")
  public static final ValueFormat<Map> MAP_VALUES_FORMAT
    = new ValueFormat<>(MAP_VALUES_FORMAT_ID, Map.class);

  @SuppressWarnings({"unchecked", "rawtypes"})
  public static <T> ValueFormat<Map<ItemIdentity, T>> nonUniqueValuesValueFormat() {
    // The cast goes through the raw type, so the format can be typed as needed. The map values are
    // not checked.
    return (ValueFormat<Map<ItemIdentity, T>>) (ValueFormat) MAP_VALUES_FORMAT;
  }

  /**
   * Only these parameters are copied, so the helper attributes cover the same rows as the original
   * spec, and other parameters do not split their specs.
   */
  private static final Set<String> PARAMETERS_RELATED_TO_ITEM_TRAVERSAL = ImmutableSet.of(
    "type", "levels", "baseLevel");


  /**
   * Creates the spec for attribute that counts any occurrences (duplicates) of items in subtree.<br>
   * For example, in the following structure (root A has two children B, each of which has the same leaf child C)<br>
   * <pre>
   * A
   * +--B
   * |  +--C
   * +--B
   *    +--C</pre>
   * the result of attribute calculation for row A would be the following map:
   * {B: 2, C: 2}
   */
  static AttributeSpec<Map<ItemIdentity, Integer>> createNonUniqueItemsSpec(@NotNull AttributeSpec<?> originalSpec) {
    AttributeSpecBuilder<Map<ItemIdentity, Integer>> builder = AttributeSpecBuilder.create(
      NON_UNIQUE_ITEMS, MAP_ITEM_COUNT_FORMAT);
    return copyTraversalParameters(builder, originalSpec).build();
  }


  /**
   * Creates the spec for attribute that maps items occurring more than once in subtree to their values
   * of {@code dependentAttribute}.
   */
  static <E> AttributeSpec<Map<ItemIdentity, E>> createNonUniqueValueMapSpec(
    @NotNull AttributeSpec<?> originalSpec, AttributeSpec<E> dependentAttribute)
  {
    AttributeSpecBuilder<Map<ItemIdentity, E>> builder =
      AttributeSpecBuilder.create(NON_UNIQUE_ITEMS, nonUniqueValuesValueFormat());

    return copyTraversalParameters(builder, originalSpec)
      .params()
        .setAttribute(dependentAttribute)
      .build();
  }

  @SuppressWarnings("rawtypes")
  private static <T> AttributeSpecBuilder<T> copyTraversalParameters(AttributeSpecBuilder<T> builder, @NotNull AttributeSpec<?> originalSpec) {
    SpecParams originalParams = originalSpec.getParams();
    for (String key: originalParams.keys()) {
      if (PARAMETERS_RELATED_TO_ITEM_TRAVERSAL.contains(key)) {
        Object value = originalParams.get(key);
        // Strict and subtree types become null, so both share one helper spec. The count loader
        // rejects strict reduction, and the sum loader handles strictness itself.
        if ("type".equals(key) && value instanceof String)
          value = adjustType((String) value);

        builder.params().set(key, value);
      }
    }

    return builder;
  }

  private static String adjustType(String type) {
    return "strict".equals(type) || "subtree".equals(type) ? null : type;
  }
}
