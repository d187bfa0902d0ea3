/*
 * Filters forest rows by a numeric attribute, keeping those whose value falls within an optional
 * minimum and maximum. getFilterFunction binds the parameter map to Parameters, checks the
 * attribute format and bounds, and loads the attribute's values for every row of the preview
 * forest. It then adds a recording change filter to the generation context and returns a
 * RangeFilter. That RangeFilter feeds each row it tests into the recorder and compares the
 * preloaded value with the bounds.
 */
package com.almworks.jira.structure.services.generator.impl;

import com.almworks.integers.LongList;
import com.almworks.jira.structure.api2g.attribute.AttributeSpec;
import com.almworks.jira.structure.api2g.attribute.AttributeTrail;
import com.almworks.jira.structure.api2g.attribute.StructureAttributeService;
import com.almworks.jira.structure.api2g.attribute.ValueFormat;
import com.almworks.jira.structure.api2g.attribute.VersionedRowValues;
import com.almworks.jira.structure.api2g.generator.StructureGenerator;
import com.almworks.jira.structure.api2g.generator.util.AbstractGenerator;
import com.almworks.jira.structure.api2g.generator.util.BasicItemChangeFilter;
import com.almworks.jira.structure.api2g.generator.util.GenerationUtil;
import com.almworks.jira.structure.api2g.generator.util.RecordingItemChangeFilter;
import com.almworks.jira.structure.api2g.row.StructureRow;
import com.almworks.jira.structure.rest2g.RestAttributeSpec;
import com.almworks.jira.structure.util.StructureUtil;

import java.util.Map;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.codehaus.jackson.map.ObjectMapper;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class NumberAttributeFilter extends AbstractGenerator.Filter {
  private final StructureAttributeService myAttributeService;
  /**
   * Used by StructureUtil.fromMap to bind the raw parameter map onto the Parameters bean.
   */
  private final ObjectMapper myObjectMapper = StructureUtil.defaultMapper();

  public NumberAttributeFilter(StructureAttributeService attributeService) {
    myAttributeService = attributeService;
  }

  @Override
  public FilterFunction getFilterFunction(@NotNull Map<String, Object> parameters,
      @NotNull StructureGenerator.GenerationContext context)
  {
    // When the map cannot be bound, no filter function is produced and nothing is thrown.
    Parameters params = StructureUtil.fromMap(parameters, Parameters.class, myObjectMapper);
    if (params == null) {
      return null;
    }
    // Comparing from the NUMBER side means a missing format id is rejected the same way as any
    // other format.
    if (!ValueFormat.NUMBER.getFormatId().equals(params.attribute.format)) {
      throw new IllegalArgumentException("unsupported format: " + params.attribute.format);
    }
    // At least one bound is required; a single bound gives an open range, such as min only.
    if (params.min == null && params.max == null) {
      throw new IllegalArgumentException("no filtering criteria");
    }
    AttributeSpec<Number> spec;
    try {
      spec = new AttributeSpec<Number>(params.attribute.id, ValueFormat.NUMBER, params.attribute.params);
    } catch (IllegalArgumentException e) {
      throw e;
    }
    // Values for all preview rows are fetched up front, so matches only does a lookup per row.
    LongList rows = context.previewForest().getForest().getRows();
    VersionedRowValues values = GenerationUtil.getValuesFromSubjectForest(context, spec, rows, myAttributeService);
    AttributeTrail trail = values.getTrail(spec);
    // The recorder is registered on the context before the filter function exists, and RangeFilter
    // records into this same instance.
    RecordingItemChangeFilter changeFilter = BasicItemChangeFilter.createRecording();
    context.addItemChangeFilter(changeFilter);
    return new RangeFilter(values, spec, params.min, params.max, changeFilter, trail);
  }

  /**
   * Bean for the parameter map; min and max are boxed so that an absent bound is null rather than
   * 0.
   */
  @XmlRootElement
  public static class Parameters {
    @XmlElement
    public RestAttributeSpec attribute;
    @XmlElement
    public Double min;
    @XmlElement
    public Double max;
  }

  /**
   * Range test over preloaded values; the trail passed to ChangeFilterRecorder may be null.
   */
  private static class RangeFilter extends ChangeFilterRecorder implements FilterFunction {
    private final VersionedRowValues myValues;
    private final AttributeSpec<Number> mySpec;
    private final Double myMin;
    private final Double myMax;

    public RangeFilter(VersionedRowValues values, AttributeSpec<Number> spec, Double min, Double max,
        RecordingItemChangeFilter changeFilter, @Nullable AttributeTrail trail)
    {
      super(changeFilter, trail);
      myValues = values;
      mySpec = spec;
      myMin = min;
      myMax = max;
    }

    @Override
    public boolean matches(@NotNull StructureRow row) {
      // Recording happens before the value check, so rows that are rejected are recorded too.
      record(row);
      Number v = myValues.get(row.getRowId(), mySpec);
      // Rows with no value never pass, even when both bounds are null at this point.
      if (v == null) {
        return false;
      }
      // Both bounds are inclusive: with min 2 and max 5, the values 2 and 5 pass, 5.1 fails and
      // 1.9 fails.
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
