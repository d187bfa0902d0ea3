/*
 * Keeps rows whose numeric attribute value lies within an optional minimum and maximum.
 * getFilterFunction reads the parameter map into Parameters and checks the format and bounds. It
 * then loads the attribute value of every preview-forest row through GenerationUtil. Those values
 * and a RecordingAttributeUpdateChecker go to RangeFilter, which tests each row against the
 * bounds.
 */
package com.almworks.jira.structure.extension.generator.filter;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.RowValues;
import com.almworks.jira.structure.api.attribute.StructureAttributeService;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api.generator.util.GenerationUtil;
import com.almworks.jira.structure.api.generator.util.RecordingAttributeUpdateChecker;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.atlassian.jira.util.lang.Pair;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;

public class NumberAttributeFilter extends AbstractGenerator.Filter {
  private final StructureAttributeService myAttributeService;
  private final ObjectMapper myObjectMapper = StructureUtil.withUnknownPropertiesMapper();

  public NumberAttributeFilter(StructureAttributeService attributeService) {
    myAttributeService = attributeService;
  }

  @Override
  public FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters, @NotNull GenerationContext context) {
    Parameters params = StructureUtil.fromMap(parameters, Parameters.class, myObjectMapper);
    // Parameters that cannot be read give no filter function. A non-number format or a missing
    // pair of bounds throws an exception instead.
    if (params == null) {
      return null;
    }

    if (!ValueFormat.NUMBER.getFormatId().equals(params.attribute.format)) {
      throw new IllegalArgumentException("unsupported format: " + params.attribute.format);
    }

    // At least one bound is required, and a single bound gives a one-sided range.
    if (params.min == null && params.max == null) {
      throw new IllegalArgumentException("no filtering criteria");
    }

    AttributeSpec<Number> spec;
    try {
      spec = new AttributeSpec<>(params.attribute.id, ValueFormat.NUMBER, params.attribute.params);
    } catch (IllegalArgumentException e) {
      throw e;
    }

    LongList rows = context.previewForest().getForest().getRows();
    Pair<RowValues, RecordingAttributeUpdateChecker> valueCheckerPair =
      GenerationUtil.getValuesFromSubjectForest(context, spec, rows, myAttributeService);

    return new RangeFilter(valueCheckerPair.first(), spec, params.min, params.max, valueCheckerPair.second());
  }

  @XmlRootElement
  public static class Parameters {
    @XmlElement
    public RestAttributeSpec attribute;

    @XmlElement
    public Double min;

    @XmlElement
    public Double max;
  }

  private static class RangeFilter implements FilterFunction {
    private final RowValues myValues;
    private final AttributeSpec<Number> mySpec;
    private final Double myMin;
    private final Double myMax;
    private final RecordingAttributeUpdateChecker myUpdateChecker;

    public RangeFilter(RowValues values, AttributeSpec<Number> spec, Double min, Double max, RecordingAttributeUpdateChecker updateChecker) {
      myValues = values;
      mySpec = spec;
      myMin = min;
      myMax = max;
      myUpdateChecker = updateChecker;
    }

    @Override
    public boolean matches(@NotNull StructureRow row) {
      // Every row is recorded before any test, including rows that are rejected below.
      myUpdateChecker.record(row);

      Number v = myValues.get(row.getRowId(), mySpec);
      // Rows without a value never pass, even when only one bound is set.
      if (v == null) {
        return false;
      }

      // Both bounds are inclusive. With min 2 and max 5, the values 2 and 5 pass, while 1.9 and
      // 5.1 fail.
      if (myMin != null && v.doubleValue() < myMin) {
        return false;
      }

      if (myMax != null && v.doubleValue() > myMax) {
        return false;
      }

      return true;
    }
  }
}
