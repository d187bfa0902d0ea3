package com.almworks.structure.gantt.attributes;

import com.almworks.integers.LongObjMap;
import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext;
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;
import com.almworks.jira.structure.api.row.RowMapper;
import com.almworks.jira.structure.api.row.StructureRow;
import com.almworks.jira.structure.api.util.SpecParams;
import com.almworks.structure.gantt.GanttBar;
import com.almworks.structure.gantt.ServerGanttIdFactory;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.services.GanttBarMapper;
import com.almworks.structure.gantt.util.GanttAttributeUtils;
import com.almworks.structure.gantt.util.GanttCommonUtilsKt;

import java.util.EnumSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A column of a gantt's bars: a row's value is read from the bar of the row it maps to in the gantt's structure.
 * The values of all bars are computed once a load (kept in the context under the loader's source and spec), from
 * the full chart that the bar mapper gives; a row without a bar, or whose bar gives null, has no value.
 */
public abstract class GanttBarAttributeLoader<T> implements SingleRowAttributeLoader<T> {
  /**
   * Prefix of the context key for each base structure's row mapper.
   */
  private static final String ROW_MAPPER_KEY = "gantt.rowMapper";

  private final long myGanttId;
  private final AttributeSpec<T> myAttributeSpec;
  @Nullable
  private final SpecParams mySpecParams;
  protected final Config<?> myConfig;
  private final RowMapperFactory myRowMapperFactory;
  private final GanttBarMapper myBarMapper;

  protected GanttBarAttributeLoader(long ganttId, @NotNull AttributeSpec<T> attributeSpec, @Nullable SpecParams specParams,
    @NotNull Config<?> config, @NotNull RowMapperFactory rowMapperFactory, @NotNull GanttBarMapper barMapper)
  {
    myGanttId = ganttId;
    // the spec as asked for, with its parameters
    myAttributeSpec = specParams == null ? attributeSpec : new AttributeSpec<>(attributeSpec.getId(), attributeSpec.getFormat(), specParams);
    mySpecParams = specParams;
    myConfig = config;
    myRowMapperFactory = rowMapperFactory;
    myBarMapper = barMapper;
  }

  @NotNull
  @Override
  public AttributeSpec<T> getAttributeSpec() {
    return myAttributeSpec;
  }

  /** The value of one bar; the chart's other bars are at hand. Null: no value. */
  @Nullable
  protected abstract T getGanttValue(@NotNull GanttBar bar, @NotNull AttributeLoaderContext context, @NotNull LongObjMap<GanttBar> allBars);

  /** Where the values come from: loaders of the same spec from other sources keep their values apart. */
  @NotNull
  protected String getSourceId(@Nullable Long ganttId, @Nullable SpecParams specParams) {
    // Spec params are ignored here, so one gantt's loaders of a spec share a source. Override this
    // to keep values apart by params.
    return "gantt-" + ganttId;
  }

  @Override
  public AttributeValue<T> loadValue(@NotNull StructureRow row, @NotNull SingleRowAttributeContext context) {
    long structureId = context.getBaseStructureId();
    // Made once per base structure per load, then taken from the context.
    RowMapper rowMapper = GanttCommonUtilsKt.getContextValue(context, ROW_MAPPER_KEY + "-" + structureId,
      () -> myRowMapperFactory.getRowMapper(structureId));
    // A row of the viewed structure is looked up by the row it maps to in the gantt's structure.
    long mappedRowId = rowMapper.mapRow(row.getRowId());
    // The key joins source and spec, e.g. "gantt-5-" followed by the spec's text. Loaders with
    // equal keys in one load share the values made first.
    String key = getSourceId(myGanttId, mySpecParams) + "-" + myAttributeSpec;
    LongObjMap<T> values = GanttCommonUtilsKt.getContextValue(context, key,
      () -> myBarMapper.mapBarsByGantt(myGanttId, (bar, allBars) -> getGanttValue(bar, context, allBars)));
    // A row with no entry in the map, such as a row without a bar, is undefined.
    return values.containsKey(mappedRowId) ? AttributeValue.of(values.get(mappedRowId)) : AttributeValue.undefined();
  }

  /** A bar's values depend on the whole chart. */
  @Override
  public boolean isWholeForestDependent() {
    return true;
  }

  @Override
  public Set<AttributeContextDependency> getContextDependencies() {
    // Values depend on the structure through the row mapping, not on the user.
    return EnumSet.of(AttributeContextDependency.STRUCTURE);
  }

  /** The gantt, its configuration's slices and its stored bar attributes. */
  @NotNull
  @Override
  public TrailItemSet getGlobalTrail() {
    return GanttAttributeUtils.ganttTrail(myGanttId, ServerGanttIdFactory.INSTANCE);
  }
}
