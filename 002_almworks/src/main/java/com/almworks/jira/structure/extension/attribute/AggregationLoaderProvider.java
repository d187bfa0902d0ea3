/*
 * Builds loaders for aggregation attributes, which combine an inner attribute's values over a set
 * of related rows into a joined text, an array, or the greatest or least value.
 * createAttributeLoader picks a build method by the spec id, and AggregationParameters reads the
 * spec's parameters once and builds the loader. Some loaders reduce the rows' values directly
 * through TreeAgnosticLoaderSupport with a reducing function. The others depend on a derived
 * aggregation-array spec and only reshape its list. Specs with other ids, or without an inner
 * attribute, get no loader.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeSpecBuilder;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.builder.UniDerivedAttributeLoaderBuilder;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.expr.ExprConstraints;
import com.almworks.jira.structure.expr.value.SpecialExprValue;
import com.almworks.jira.structure.util.Util;
import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AggregationLoaderProvider implements AttributeLoaderProvider {
  /**
   * The first four constants are the attribute ids this provider serves; the rest are parameter
   * keys and the placeholder written for a missing value.
   */
  public static final String AGGREGATION_JOIN = "aggregation-join";
  public static final String AGGREGATION_ARRAY = "aggregation-array";
  public static final String MAX = "max";
  public static final String MIN = "min";
  public static final String REVERSE = "reverse";
  public static final String DISTINCT = "distinct";
  public static final String FLATTEN = "flatten";
  public static final String COMPACT = "compact";
  public static final String SEPARATOR = "separator";
  public static final String BEFORE_CHILDREN = "beforechildren";
  public static final String AFTER_CHILDREN = "afterchildren";
  public static final String UNDEFINED_STRING = "?";

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) {
    // Joined text defaults to the row's ancestors, while the array and the extremum default to the
    // subtree; the spec's "type" parameter overrides either default.
    if (AGGREGATION_JOIN.equals(attributeSpec.getId())) {
      return new AggregationParameters(attributeSpec, "ancestors").buildJoinLoader();
    }
    if (AGGREGATION_ARRAY.equals(attributeSpec.getId())) {
      return new AggregationParameters(attributeSpec, "subtree").buildArrayLoader();
    }
    // MAX{} and MIN{}: the value of the rows of the tree type (the subtree by default) that is first or last in the
    // values' order
    if (MAX.equals(attributeSpec.getId()) || MIN.equals(attributeSpec.getId())) {
      return new AggregationParameters(attributeSpec, "subtree").buildExtremumLoader(MAX.equals(attributeSpec.getId()));
    }

    // Null tells the caller that this provider has no loader for the id.
    return null;
  }

  /**
   * Variant in which any non-list input yields null.
   */
  private static <T> Function<Object, T> expectList(Function<List<Object>, T> function) {
    return expectList(function, o -> null);
  }

  /**
   * Adapts a function over a list to take any value: a List goes to the list function and anything
   * else to the singleton function, so a value that is not an array is handled without a cast
   * error.
   */
  private static <T> Function<Object, T> expectList(Function<List<Object>, T> function, Function<Object, T> singletonFunction) {
    return o -> {
      if (o instanceof List) {
        List<Object> list = (List<Object>) o;
        return function.apply(list);
      }
      return singletonFunction.apply(o);
    };
  }

  /**
   * Joins texts with the separator and writes "?" for each null; with firstIsParent set, the first
   * value is the parent and the rest are wrapped in beforeChildren and afterChildren. Example with
   * ", ", "(" and ")": ["A", "B", null] gives "A(B, ?)", and with reverse it gives "A(?, B)",
   * since reversal touches only the children.
   */
  private static String join(List<String> values, String separator, String beforeChildren, String afterChildren,
    boolean firstIsParent, boolean reverse) {
    if (values.isEmpty()) {
      return null;
    }
    StringBuilder builder = new StringBuilder();
    boolean notNull = false;
    boolean shouldAppendSuffix = false;
    if (firstIsParent) {
      String parent = values.get(0);
      if (parent == null) {
        parent = UNDEFINED_STRING;
      }
      // A lone parent comes back without brackets, so a row with no children shows just its own
      // value.
      if (values.size() == 1) {
        return parent;
      }
      values = values.subList(1, values.size());
      builder.append(parent).append(beforeChildren);
      notNull = true;
      shouldAppendSuffix = true;
    }
    if (reverse) values = Lists.reverse(values);
    boolean appendSeparator = false;
    for (String value : values) {
      if (appendSeparator) {
        builder.append(separator);
      }
      if (value == null) {
        value = UNDEFINED_STRING;
      }
      builder.append(value);
      notNull = true;
      appendSeparator = true;
    }
    if (shouldAppendSuffix) {
      builder.append(afterChildren);
    }
    // Every input that gets this far sets notNull, so here the built text is returned; a null
    // result comes only from the empty check at the top.
    return notNull ? builder.toString() : null;
  }


  /**
   * Parses an aggregation spec's parameters into final fields, with their defaults, and builds the
   * matching loader from them.
   */
  private static class AggregationParameters {
    private final AttributeSpec<?> myAttributeSpec;
    private final AttributeSpec<?> myInnerSpec;
    private final SpecParams myParams;
    private final String myTreeType;
    private final boolean myDistinct;
    private final boolean myFlatten;
    private final boolean myCompact;
    private final boolean myReverse;
    private final Integer myFrom;
    private final Integer myTo;

    private AggregationParameters(AttributeSpec<?> attributeSpec, String defaultTreeType) {
      SpecParams params = attributeSpec.getParams();
      myAttributeSpec = attributeSpec;
      myParams = params;
      // The inner attribute is the spec's attribute parameter; when it is absent, each build
      // method returns null.
      myInnerSpec = params.getAttributeParameter(null);
      myTreeType = Util.expect(params.get("type"), String.class, defaultTreeType);
      myDistinct = Util.expect(params.get(DISTINCT), Boolean.class, false);
      myFlatten = Util.expect(params.get(FLATTEN), Boolean.class, false);
      myCompact = Util.expect(params.get(COMPACT), Boolean.class, false);
      myReverse = Util.expect(params.get(REVERSE), Boolean.class, false);
      // Level bounds may be given under either of two keys, and they default to 1 and 0 when
      // neither key is set.
      myFrom = Util.expectEither(params.get("fromLevel"), params.get("fromdepth"), Integer.class, 1);
      myTo = Util.expectEither(params.get("toLevel"), params.get("todepth"), Integer.class, 0);
    }

    /**
     * Only the flags that are true are forwarded, so an unset flag stays out of the derived spec's
     * parameters.
     */
    AttributeSpec<Object> buildArraySpec(boolean flatten, boolean distinct, boolean compact, boolean reverse) {
      Map<String, Object> map = new HashMap<>();
      if (flatten) {
        map.put("flatten", true);
      }
      if (distinct) {
        map.put("distinct", true);
      }
      if (compact) {
        map.put("compact", true);
      }
      if (reverse) {
        map.put("reverse", true);
      }
      return buildArraySpec(map);
    }

    /**
     * The derived spec always has the aggregation-array id, the same inner attribute and the same
     * tree type, so loaders built on it depend on the array loader this provider creates; level
     * bounds are added only for the ancestors type.
     */
    AttributeSpec<Object> buildArraySpec(Map<String, Object> parameters) {
      AttributeSpecBuilder.ParamsBuilder paramsBuilder = AttributeSpecBuilder.create(AGGREGATION_ARRAY, ValueFormat.ANY, parameters).params()
        .setAttribute(myInnerSpec).set("type", myTreeType);
      if ("ancestors".equals(myTreeType)) {
        paramsBuilder.set("fromLevel", myFrom);
        paramsBuilder.set("toLevel", myTo);
      }
      return paramsBuilder.build();
    }

    AttributeLoader<?> buildJoinLoader() {
      if (myInnerSpec == null) return null;
      String separator = Util.expect(myParams.get(SEPARATOR), String.class, ", ");
      // Outside ancestors mode and without distinct, the text is reduced straight from the rows,
      // with the parent first and its children in brackets; otherwise it is built from the
      // aggregation-array value.
      if (!"ancestors".equals(myTreeType) && !myDistinct) {
        String beforeChildren = Util.expect(myParams.get(BEFORE_CHILDREN), String.class, "(");
        String afterChildren = Util.expect(myParams.get(AFTER_CHILDREN), String.class, ")");
        return TreeAgnosticLoaderSupport.createTreeAgnosticAttributeLoader(
          myAttributeSpec.as(ValueFormat.TEXT),
          myInnerSpec.as(ValueFormat.TEXT),
          myTreeType,
          (values, firstIsParent) -> {
            // More values than the array size limit fail the whole value with ARRAY_LIMIT_ERROR
            // instead of building the text.
            if (values.size() > ExprConstraints.ARRAY_SIZE_LIMIT.get()) {
              throw new TreeAgnosticLoaderSupport.ReducingException(SpecialExprValue.ARRAY_LIMIT_ERROR);
            }
            return join(values, separator, beforeChildren, afterChildren, firstIsParent, myReverse);
          }
        );
      } else {
        // The distinct flag also turns on flatten and compact in the array that this text depends
        // on.
        AttributeSpec<Object> arraySpec = buildArraySpec(myDistinct, myDistinct, myDistinct, myReverse);
        // The derived text joins the array's elements with the separator and writes "?" for nulls;
        // an empty array, or a value that is not a list, gives null. Example: [1, null, "x"] with
        // ", " gives "1, ?, x".
        return new UniDerivedAttributeLoaderBuilder<>()
          .spec(myAttributeSpec.as(ValueFormat.TEXT))
          .dependency(arraySpec)
          .yieldOnNull(false)
          .valueFunction(
            expectList(list -> list.isEmpty()
              ? null
              : list.stream().map(v -> v == null ? UNDEFINED_STRING : v.toString()).collect(Collectors.joining(separator))))
          .build();
      }
    }

    AttributeLoader<?> buildArrayLoader() {
      if (myInnerSpec == null) return null;
      // A reversed array is derived from the same array built without reverse and then flipped, so
      // flatten, distinct and compact act before the order changes.
      if (myReverse) {
        return new UniDerivedAttributeLoaderBuilder<>()
          .spec(myAttributeSpec.as(ValueFormat.ANY))
          .dependency(buildArraySpec(myFlatten, myDistinct, myCompact, false))
          .valueFunction(expectList(Lists::reverse))
          .build();
      }
      return TreeAgnosticLoaderSupport.createTreeAgnosticAttributeLoader(
        myAttributeSpec.as(ValueFormat.ANY),
        myInnerSpec.as(ValueFormat.ANY),
        myTreeType,
        (values, firstIsParent) -> {
          if (values.isEmpty()) {
            return values;
          }
          Stream<Object> flatten = flattenLists(values.stream());
          // The limit counts the elements of nested lists at any depth, so [[1, [2, 3]], 4] counts
          // as four. count consumes that stream, which is why the result below opens a fresh one.
          if (flatten.count() > ExprConstraints.ARRAY_SIZE_LIMIT.get()) {
            throw new TreeAgnosticLoaderSupport.ReducingException(SpecialExprValue.ARRAY_LIMIT_ERROR);
          }
          // Unpacks one level: each list value contributes its elements and any other value goes
          // in as itself, so [[1, [2, 3]], 4] becomes [1, [2, 3], 4].
          Stream<Object> stream = values.stream().flatMap(expectList(Collection::stream, Stream::of));
          // Compact drops nulls after unpacking, and distinct then keeps the first of any equal
          // elements.
          if (myCompact) {
            stream = stream.filter(Objects::nonNull);
          }
          if (myDistinct) {
            stream = stream.distinct();
          }
          return stream.collect(Collectors.toList());
        });
    }

    /** The value whose order (the inner attribute's ORDER value) is the greatest, or the least; rows without one are skipped. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    AttributeLoader<?> buildExtremumLoader(boolean max) {
      if (myInnerSpec == null) return null;
      return TreeAgnosticLoaderSupport.createTreeAgnosticAttributeLoader(
        myAttributeSpec.as(ValueFormat.ANY),
        myInnerSpec.as(ValueFormat.ANY),
        myInnerSpec.as(ValueFormat.ORDER),
        myTreeType,
        (values, firstIsParent) -> {
          // Each entry pairs a row's value (key) with that row's value in the inner attribute's
          // ORDER format.
          Map.Entry<Object, Comparable> best = null;
          for (Map.Entry<Object, Comparable> value : values) {
            if (value.getValue() == null) continue;
            // Only a strictly greater order, or a strictly smaller one for min, replaces the best,
            // so among equal orders the earliest entry wins; if no entry has an order, the result
            // is null.
            if (best == null || Integer.signum(value.getValue().compareTo(best.getValue())) == (max ? 1 : -1)) best = value;
          }
          return best == null ? null : best.getKey();
        });
    }

    /**
     * Recursively expands nested lists down to their leaf elements; here it serves only the count
     * against the size limit.
     */
    Stream<Object> flattenLists(Stream<Object> stream) {
      return stream.flatMap(expectList(list -> flattenLists(list.stream()), Stream::of));
    }
  }
}
