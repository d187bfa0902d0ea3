package com.almworks.structure.gantt.util;

import com.almworks.jira.structure.api.attribute.AttributeSpec;
import com.almworks.jira.structure.api.attribute.AttributeValue;
import com.almworks.jira.structure.api.attribute.ValueFormat;
import com.almworks.jira.structure.api.attribute.loader.AttributeCachingStrategy;
import com.almworks.jira.structure.api.attribute.loader.AttributeContextDependency;
import com.almworks.jira.structure.api.attribute.loader.AttributeLoader;
import com.almworks.jira.structure.api.attribute.loader.SharedAttributeLoaders;
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet;
import com.almworks.jira.structure.api.attribute.loader.builder.DerivedAttributeLoaderBuilder;
import com.almworks.jira.structure.api.item.ItemIdentity;
import com.almworks.jira.structure.api.rest.RestAttributeSpec;
import com.almworks.jira.structure.api.util.JsonUtil;
import com.almworks.structure.gantt.GanttIdFactory;
import com.almworks.structure.gantt.config.Config;
import com.almworks.structure.gantt.config.SchedulingSettings;
import com.almworks.structure.gantt.config.SliceParams;
import com.almworks.structure.gantt.estimate.EstimateProvider;
import com.almworks.structure.gantt.estimate.EstimateProviderFactory;
import com.almworks.structure.gantt.estimate.EstimationSettings;
import com.almworks.structure.gantt.gantt.GanttType;
import com.almworks.structure.gantt.gantt.IGantt;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class GanttAttributeUtils {
  private GanttAttributeUtils() {
  }

  @Nullable
  public static AttributeSpec<?> parseAttributeSpec(@Nullable String jsonSpec) {
    // The parsed object goes straight to fromRestSpec, so a spec without an id or with an unknown
    // format comes back as null.
    final RestAttributeSpec restSpec = JsonUtil.fromJson(jsonSpec, RestAttributeSpec.class);
    return fromRestSpec(restSpec);
  }

  /**
   * Specs that fail to resolve are dropped, not kept as null entries. The result can therefore be
   * shorter than the input, and positions no longer line up with the input list.
   */
  public static List<AttributeSpec<?>> parseAttributeSpecs(@NotNull List<String> jsonSpecs) {
    return jsonSpecs.stream()
      .map(GanttAttributeUtils::parseAttributeSpec)
      .filter(Objects::nonNull)
      .collect(Collectors.toList());
  }

  @Nullable
  @Contract("null -> null")
  public static AttributeSpec<?> fromRestSpec(@Nullable RestAttributeSpec restSpec) {
    // With an empty map, only standard format names can resolve.
    return fromRestSpec(restSpec, Collections.emptyMap());
  }

  /**
   * As {@link #fromRestSpec(RestAttributeSpec)}, with formats that are not standard looked up by
   * name in {@code additionalFormats}.
   */
  @Nullable
  @Contract("null, _ -> null")
  public static AttributeSpec<?> fromRestSpec(@Nullable RestAttributeSpec restSpec, @NotNull Map<String, ValueFormat<?>> additionalFormats) {
    if (restSpec == null || restSpec.id == null)
      return null;
    // Standard formats win. The additional map is consulted only when the standard lookup fails,
    // so an extra format named like a standard one is never used.
    ValueFormat<?> format = ValueFormat.getStandardFormat(restSpec.format);
    if (format == null)
      format = additionalFormats.get(restSpec.format);
    if (format == null)
      return null;
    return new AttributeSpec<>(restSpec.id, format, restSpec.params);
  }

  @NotNull
  public static <T> AttributeLoader<T> getTemporaryLoaderForInvalidConfiguration(@NotNull AttributeSpec<T> attributeSpec) {
    // Every row gets the undefined value. The loader is marked as not to be cached and as
    // depending on the structure context.
    return SharedAttributeLoaders.constantLoader(attributeSpec, AttributeValue.undefined())
      .cachingStrategy(AttributeCachingStrategy.MUST_NOT)
      .contextDependency(AttributeContextDependency.STRUCTURE)
      .build();
  }

  /**
   * Returns a trail for gantt-specific data, that is: gantt, config slices, gantt attributes
   *
   * @param ganttId   the ID of the Gantt chart
   * @param idFactory ID factory to create IDs for items
   * @return trail for gantt-specific data
   */
  @NotNull
  public static TrailItemSet ganttTrail(long ganttId, @NotNull GanttIdFactory idFactory) {
    return TrailItemSet.of(idFactory.gantt(ganttId),
      idFactory.configSlices(ganttId),
      idFactory.ganttAttributes(ganttId));
  }

  /**
   * Reports a change when affectedItems holds the chart's config item or its own Gantt item. For a
   * sandbox, the main chart's Gantt item also counts. For example, sandbox 7 of main chart 3
   * reports true when only Gantt 3 is affected.
   */
  public static boolean isConfigurationChanged(IGantt gantt, GanttIdFactory myIdFactory, Set<ItemIdentity> affectedItems) {
    final Stream.Builder<ItemIdentity> itemsBuilder = Stream.builder();
    itemsBuilder.add(myIdFactory.config(gantt.getConfigId()));
    itemsBuilder.add(myIdFactory.gantt(gantt.getId()));
    if (gantt.getType() == GanttType.SANDBOX) {
      itemsBuilder.add(myIdFactory.gantt(gantt.getMainGanttId()));
    }
    // anyMatch stops at the first identity found in affectedItems.
    return itemsBuilder.build().anyMatch(affectedItems::contains);
  }

  @SuppressWarnings("unchecked")
  public static Stream<AttributeSpec<?>> getConfigurationSpecs(Config<?> config, SliceParams sliceParams,
                                                               EstimateProviderFactory<?> estimateProviderFactory)
  {
    // Estimation and scheduling settings are both read for the same slice, so the specs returned
    // match that slice.
    final EstimationSettings estimationSettings = config.getEstimationSettings(sliceParams);
    // The fixed-duration provider is built only to read its spec, which may be null and is handled
    // below.
    AttributeSpec<?> durationSpec = estimateProviderFactory.createFixedDurationProvider(estimationSettings).getAttributeSpec();
    EstimateProvider<?> estimateProvider = estimateProviderFactory.createProvider(estimationSettings);

    final SchedulingSettings schedulingSettings = config.getSchedulingSettings(sliceParams);
    // The five scheduling specs are passed on in this order without any null filtering.
    Stream<AttributeSpec<?>> schedulingSpecs = Stream.of(
      schedulingSettings.getStart().getSpec(),
      schedulingSettings.getFinish().getSpec(),
      schedulingSettings.getMilestone().getSpec(),
      schedulingSettings.getResolutionFinish().getSpec(),
      schedulingSettings.getMaxCapacitySpec()
    );
    Stream<AttributeSpec<?>> providerSpecs = Stream.concat(estimateProvider.getRequiredAttributesList().stream(),
      durationSpec != null ? Stream.of(durationSpec) : Stream.empty());
    // Scheduling specs come first, then the estimate provider's required attributes, then the
    // duration spec if there is one.
    return Stream.concat(schedulingSpecs, providerSpecs);
  }

  public static boolean isFormulaSpec(@Nullable AttributeSpec<?> spec) {
    if (spec == null) {
      return false;
    }
    // Only the id is compared, so any spec with id "expr" counts as a formula whatever its params.
    return spec.getId().equals("expr");
  }

  @Nullable
  public static AttributeSpec<Long> withTimezoneShiftDisabled(@Nullable AttributeSpec<Long> spec) {
    // Null and formula specs come back unchanged. Any other spec is copied with DISABLE_DATE_SHIFT
    // set to true.
    if (spec == null || isFormulaSpec(spec)) {
      return spec;
    }
    return spec.withParam(GanttAttributeUtils.DISABLE_DATE_SHIFT, true);
  }

  /**
   * Parameter key that withTimezoneShiftDisabled adds to non-formula date specs.
   */
  public static final String DISABLE_DATE_SHIFT = "disableDateShift";
}
