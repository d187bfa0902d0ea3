/*
 * Builds loaders for the "sum" attribute and picks the loader class from the spec's parameters and
 * value format. createAttributeLoader tries three formats in turn: the spec's own format, then the
 * format of the summed attribute parameter, then NUMBER. tryCastToNumeric maps NUMBER to a Number
 * loader and DURATION to a Long loader. Each loader builder then checks, in order, for a
 * distinct-value loader, a tree-type loader built on the sum helper, and finally a scanning or
 * plain sum loader.
 */
package com.almworks.jira.structure.extension.attribute;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderProvider;
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext;
import com.almworks.jira.structure.api.attribute.loader.basic.LongSumLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.NumberSumLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.ScanningLongSumLoader;
import com.almworks.jira.structure.api.attribute.loader.basic.ScanningNumberSumLoader;
import com.almworks.jira.structure.api.error.StructureProviderException;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.jira.structure.attribute.distinct.DistinctLongSumLoader;
import com.almworks.jira.structure.attribute.distinct.DistinctNumberSumLoader;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generate SUM loaders
 */
public class SumProvider implements AttributeLoaderProvider {
  private static final Logger logger = LoggerFactory.getLogger(SumProvider.class);

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context) throws StructureProviderException {
    String id = attributeSpec.getId();
    if (!"sum".equals(id)) {
      return null;
    }

    SpecParams params = attributeSpec.getParams();
    boolean distinct = params.getBoolean("distinct");
    // A missing type parameter gives false. preceding only matters when the sum is neither
    // distinct nor of a tree type.
    boolean preceding = "preceding".equals(params.getString("type"));

    AttributeLoader<?> result = tryCastToNumeric(attributeSpec, attributeSpec.getFormat(), distinct, preceding, context);
    if (result != null) {
      return result;
    }
    // The summed attribute's own format is the second choice. For example, a spec in some other
    // format whose attribute parameter is DURATION gets a Long loader.
    AttributeSpec<?> dependentSpec = params.getAttributeParameter(null);
    if (dependentSpec == null) {
      return null;
    }
    result = tryCastToNumeric(attributeSpec, dependentSpec.getFormat(), distinct, preceding, context);
    if (result != null) {
      return result;
    }
    // fallback - instead of failing, try to convert from anything to number
    return createNumberAttributeLoader(attributeSpec.as(ValueFormat.NUMBER), distinct, preceding, context);
  }

  /**
   * Returns null for formats other than NUMBER and DURATION. It also returns null when the chosen
   * builder finds no attribute parameter, which lets the caller go on to its next choice.
   */
  private AttributeLoader<?> tryCastToNumeric(AttributeSpec<?> spec, ValueFormat<?> format, boolean distinct, boolean preceding, AttributeProviderContext context) {
    if (ValueFormat.NUMBER.equals(format)) {
      return createNumberAttributeLoader(spec.as(ValueFormat.NUMBER), distinct, preceding, context);
    }
    if (ValueFormat.DURATION.equals(format)) {
      return createLongAttributeLoader(spec.as(ValueFormat.DURATION), distinct, preceding, context);
    }
    return null;
  }

  private AttributeLoader<Long> createLongAttributeLoader(AttributeSpec<Long> spec, boolean distinct, boolean preceding, AttributeProviderContext context) {
    AttributeSpec<Long> dependentAttribute = spec.getParams().getAttributeParameter(spec.getFormat());
    if (dependentAttribute == null) {
      return null;
    }
    // distinct is checked first, so a distinct sum ignores the type parameter, including tree
    // types and preceding.
    if (distinct) {
      return new DistinctLongSumLoader(spec, dependentAttribute, isRowBased(dependentAttribute, context));
    } else if (isTreeType(spec)) {
      // The combiner reuses sum and narrows its result to long. An input of only empty values
      // stays null instead of becoming 0.
      return TreeAgnosticLoaderSupport.createTreeAgnosticAttributeLoader(spec, dependentAttribute, spec.getParams().getString("type"),
        (values, firstIsParent) -> { Number sum = sum(values); return sum == null ? null : sum.longValue(); });
    } else {
      return preceding ? new ScanningLongSumLoader(spec, dependentAttribute) : new LongSumLoader(spec, dependentAttribute);
    }
  }

  /**
   * Mirrors the Long builder with Number loaders. The tree combiner passes sum's result through
   * unchanged, so it can be a Long or a Double.
   */
  private AttributeLoader<Number> createNumberAttributeLoader(AttributeSpec<Number> spec, boolean distinct, boolean preceding, AttributeProviderContext context) {
    AttributeSpec<Number> dependentAttribute = spec.getParams().getAttributeParameter(spec.getFormat());
    if (dependentAttribute == null) {
      return null;
    }
    if (distinct) {
      return new DistinctNumberSumLoader(spec, dependentAttribute, isRowBased(dependentAttribute, context));
    } else if (isTreeType(spec)) {
      return TreeAgnosticLoaderSupport.createTreeAgnosticAttributeLoader(spec, dependentAttribute, spec.getParams().getString("type"),
        (values, firstIsParent) -> sum(values));
    } else {
      return preceding ? new ScanningNumberSumLoader(spec, dependentAttribute) : new NumberSumLoader(spec, dependentAttribute);
    }
  }

  /** The sum over the rows of a tree type other than the subtree: the row's children, the subtree's leaves, or its descendants. */
  private static boolean isTreeType(AttributeSpec<?> spec) {
    String type = spec.getParams().getString("type");
    // Any other type, such as "preceding" or no type at all, gives false and leads to the scanning
    // or plain loaders.
    return "children".equals(type) || "leaves".equals(type) || "strict".equals(type);
  }

  /** Integral numbers are summed as long until a fraction appears; nothing but empty values gives null. */
  @Nullable
  private static Number sum(List<? extends Number> values) {
    long longSum = 0;
    double doubleSum = 0;
    boolean defined = false, floating = false;
    for (Number value : values) {
      if (value == null) continue;
      defined = true;
      // A value counts as floating when its double and long forms differ: 2.0 does not, 2.5 does.
      floating |= value.doubleValue() != value.longValue();
      longSum += value.longValue();
      // Both sums are kept so the result can switch to double without a second pass. For [2, null,
      // 3.5], longSum is 5, doubleSum is 5.5, and 5.5 is returned.
      doubleSum += value.doubleValue();
    }
    // [2, 3] gives the Long 5.
    return !defined ? null : floating ? (Number) doubleSum : (Number) longSum;
  }

  private boolean isRowBased(@NotNull AttributeSpec<?> dependentAttribute, @NotNull AttributeProviderContext context) {
    // Row-based means the context does not report the summed attribute as an item attribute. The
    // flag is passed to the distinct loaders, and each true result is logged at info level.
    boolean rowBased = !context.isItemAttribute(dependentAttribute);
    if (rowBased) {
      logger.info("attempt to use SUM with a row-based attribute - forcing rowBased=true for the sum of " + dependentAttribute);
    }
    return rowBased;
  }
}
