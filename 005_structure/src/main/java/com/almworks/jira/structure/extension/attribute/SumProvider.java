/*
 * Builds loaders for the "sum" attribute. Number or long (duration) arithmetic is chosen from the
 * spec's own format, then from the summed attribute's format, with number as the fallback. Within
 * the chosen arithmetic, "distinct" selects the distinct-sum loaders. Otherwise type "preceding"
 * selects the scanning sums, and any other type selects the aggregate sums. Null is returned for
 * other ids or when no summed attribute can be obtained.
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

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SumProvider implements AttributeLoaderProvider {
  private static final Logger logger = LoggerFactory.getLogger(SumProvider.class);

  @Nullable
  @Override
  public AttributeLoader<?> createAttributeLoader(@NotNull AttributeSpec<?> attributeSpec, @NotNull AttributeProviderContext context)
    throws StructureProviderException
  {
    String id = attributeSpec.getId();
    if (!"sum".equals(id)) {
      return null;
    }

    SpecParams params = attributeSpec.getParams();
    // When "distinct" is set, it takes precedence over "preceding": a distinct preceding sum still
    // gets a distinct loader.
    boolean distinct = params.getBoolean("distinct");
    boolean preceding = "preceding".equals(params.getString("type"));
    // The spec's own format is tried first; e.g. a spec in DURATION format gets a long loader
    // whatever the summed attribute's format.
    AttributeLoader<?> result = tryCastToNumeric(attributeSpec, attributeSpec.getFormat(), distinct, preceding, context);
    if (result != null) return result;
    // If the spec's format is neither NUMBER nor DURATION, the summed attribute's format decides.
    AttributeSpec<?> dependentSpec = params.getAttributeParameter(null);
    if (dependentSpec == null) return null;
    result = tryCastToNumeric(attributeSpec, dependentSpec.getFormat(), distinct, preceding, context);
    if (result != null) return result;
    // fall back to ValueFormat.NUMBER
    return createNumberAttributeLoader(attributeSpec.as(ValueFormat.NUMBER), distinct, preceding, context);
  }

  private AttributeLoader<?> tryCastToNumeric(AttributeSpec<?> spec, ValueFormat<?> format, boolean distinct, boolean preceding,
    AttributeProviderContext context)
  {
    // Only NUMBER and DURATION are recognised; any other format returns null so the caller moves
    // on to its next choice.
    if (ValueFormat.NUMBER.equals(format)) {
      return createNumberAttributeLoader(spec.as(ValueFormat.NUMBER), distinct, preceding, context);
    }
    if (ValueFormat.DURATION.equals(format)) {
      return createLongAttributeLoader(spec.as(ValueFormat.DURATION), distinct, preceding, context);
    }
    return null;
  }

  private AttributeLoader<Long> createLongAttributeLoader(AttributeSpec<Long> spec, boolean distinct, boolean preceding,
    AttributeProviderContext context)
  {
    // The summed attribute is requested in the sum's own format, so its values arrive as Long.
    AttributeSpec<Long> dependentAttribute = spec.getParams().getAttributeParameter(spec.getFormat());
    if (dependentAttribute == null) {
      return null;
    }
    if (distinct) {
      // isRowBased is evaluated, and may log, only when a distinct sum is built.
      return new DistinctLongSumLoader(spec, dependentAttribute, isRowBased(dependentAttribute, context));
    }
    return preceding
      ? new ScanningLongSumLoader(spec, dependentAttribute)
      : new LongSumLoader(spec, dependentAttribute);
  }

  private AttributeLoader<Number> createNumberAttributeLoader(AttributeSpec<Number> spec, boolean distinct, boolean preceding,
    AttributeProviderContext context)
  {
    // The summed attribute is requested in NUMBER format to match the sum's values.
    AttributeSpec<Number> dependentAttribute = spec.getParams().getAttributeParameter(spec.getFormat());
    if (dependentAttribute == null) {
      return null;
    }
    if (distinct) {
      return new DistinctNumberSumLoader(spec, dependentAttribute, isRowBased(dependentAttribute, context));
    }
    return preceding
      ? new ScanningNumberSumLoader(spec, dependentAttribute)
      : new NumberSumLoader(spec, dependentAttribute);
  }

  private boolean isRowBased(@NotNull AttributeSpec<?> dependentAttribute, @NotNull AttributeProviderContext context) {
    // Any attribute the context does not classify as an item attribute counts as row-based, and an
    // info line is logged each time such a loader is built.
    boolean rowBased = !context.isItemAttribute(dependentAttribute);
    if (rowBased) {
      logger.info("attempt to use SUM with a row-based attribute - forcing rowBased=true for the sum of " + dependentAttribute);
    }
    return rowBased;
  }
}
