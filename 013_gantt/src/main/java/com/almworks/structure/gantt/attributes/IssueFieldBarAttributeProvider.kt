/*
 * Builds Gantt bar attributes for a set of structure rows by loading issue attribute values in
 * batches and turning each row's values into a GanttAttributes object. getAttributes splits the
 * rows into slices by their SliceParams and loads one batch of values per slice. It builds one
 * estimate provider and one fixed-duration provider per SliceParams, then maps each row through
 * getRowAttributes, or through a shared placeholder if the owner cannot see the row. getAttributes
 * stores the owner's time zone in a field, and getDateTime reads it later. canApply checks on its
 * own whether an estimate change is valid for one row, using that row's time spent.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongArray
import com.almworks.integers.LongList
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.cache.access.ForestAccessCache
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.row.MissingRowException
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.agile.Sprint
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs.CONNECTED_SUBTASKS_COUNT_SPEC
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs.GANTT_PROGRESS_INTERNAL_SPEC
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs.PARENT_ID_SPEC
import com.almworks.structure.gantt.config.CacheSpecWrappingValuesProvider
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.config.MaxCapacityResolver
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.config.SchedulingSettings
import com.almworks.structure.gantt.config.Slice
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.estimate.AttributeValuesProvider
import com.almworks.structure.gantt.estimate.EstimateProvider
import com.almworks.structure.gantt.estimate.EstimateProviderFactory
import com.almworks.structure.gantt.estimate.FixedDurationProvider
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.leveling.LevelingPriority
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.services.change.EstimateChange
import com.almworks.structure.gantt.util.GanttAttributeUtils
import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.issue.status.category.StatusCategory
import com.atlassian.jira.timezone.TimeZoneManager
import com.atlassian.jira.user.ApplicationUser
import com.google.common.collect.Maps
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.Objects
import java.util.stream.Collectors
import java.util.stream.Stream

/**
 * The owner decides both row visibility and the time zone used for dates; forestSpec may be null
 * and is passed unchanged to the attribute service.
 */
class IssueFieldBarAttributeProvider(
  private val config: Config<GanttConfigDto>,
  private val forestAccessCache: ForestAccessCache,
  private val owner: ApplicationUser?,
  private val attributeService: StructureAttributeService,
  private val forestSpec: ForestSpec?,
  private val estimateProviderFactory: EstimateProviderFactory<IssueInputParameters>,
  private val issueFieldAttributeRegistry: IssueFieldAttributeRegistry,
  jiraAgile: GreenHopperIntegration,
  private val timeZoneManager: TimeZoneManager,
  gantt: IGantt
) : BarAttributeProvider {

  /**
   * Built from the general estimation settings rather than per-slice settings; it serves only to
   * fill the placeholder for hidden rows.
   */
  private val defaultEstimateProvider: EstimateProvider<IssueInputParameters> =
    estimateProviderFactory.createProvider(config.getEstimationSettings())
  /**
   * One instance is returned for every hidden row, so such rows expose nothing but the default
   * estimate.
   */
  private val unavailableAttributes = GanttAttributesBuilder()
    .estimate(defaultEstimateProvider.defaultEstimate)
    .build()
  /**
   * Set at the start of each getAttributes call and read by getDateTime. It is null when there is
   * no owner or no zone for them.
   */
  private var ownerZoneId: ZoneId? = null
  private val internalProgressSpec = GANTT_PROGRESS_INTERNAL_SPEC.withGanttRef(gantt)
  /**
   * May be null; the sprint spec is then never requested and every row's sprint is null.
   */
  private val ganttSprintSpec = GanttSprintLoaderProvider.getSprintSpec(jiraAgile)

  override fun getAttributes(rows: LongSet): Map<Long, GanttAttributes> {
    val ownerZoneId = owner?.let { timeZoneManager.getTimeZoneforUser(it)?.toZoneId() }
    this.ownerZoneId = ownerZoneId
    // Visibility is resolved once for the whole set, not per row.
    val invisibleRows = forestAccessCache.getInvisibleRows(rows, owner)
    // A slice that fails to load is missing from this list, so its rows get no entry in the result
    // map at all, not even the placeholder.
    val slices = prepareAttributeValuesForVisibleRows(rows)
    // Providers are keyed by SliceParams and built before the loop, so all rows of a slice share
    // them. getRowAttributes looks them up with getValue, which throws if a row's params are not a
    // key.
    val estimateProviders =
      config.associateSliceParams { estimateProviderFactory.createProvider(config.getEstimationSettings(it)) }
    val fixedDurationProviders =
      config.associateSliceParams { estimateProviderFactory.createFixedDurationProvider(config.getEstimationSettings(it)) }
    val res = Maps.newHashMapWithExpectedSize<Long, GanttAttributes>(rows.size())
    for ((rowIds, attributeValues) in slices) {
      for (rowIdIterator in rowIds) {
        val rowId = rowIdIterator.value()
        // Values were loaded for every row in the slice, but hidden rows get the placeholder
        // instead of their own values.
        if (!invisibleRows.contains(rowId)) {
          res[rowId] = getRowAttributes(rowId, attributeValues, estimateProviders, fixedDurationProviders)
        } else {
          res[rowId] = unavailableAttributes
        }
      }
    }
    return res
  }

  private fun prepareAttributeValuesForVisibleRows(rows: LongSet): List<Slice<AttributeValuesProvider>> {
    val result = mutableListOf<Slice<AttributeValuesProvider>>()
    // Rows sharing the same SliceParams form one group; each group has its own settings and so its
    // own spec list.
    for ((params, rowsIds) in config.getParams(rows)) {
      val slice = prepareSlice(rowsIds, getRequiredAttributeSpecs(params))
      if (slice != null) {
        result.add(slice)
      }
    }
    return result
  }

  /**
   * Entries may be null: the leveling priority when it is unset or is rank, and the sprint when
   * sprints are unused or the spec is absent. prepareCachedAttributeValues filters these nulls
   * out.
   */
  private fun getRequiredAttributeSpecs(params: SliceParams): Stream<AttributeSpec<*>> {
    val schedulingSettings = config.getSchedulingSettings(params)
    return Stream.concat(
      GanttAttributeUtils.getConfigurationSpecs(config, params, estimateProviderFactory),
      Stream.of(
        SECURITY_SPEC,
        getNumericLevelingPriority(schedulingSettings.getLevelingPrioritySpec()),
        internalProgressSpec,
        STATUS,
        PARENT_ID_SPEC,
        CONNECTED_SUBTASKS_COUNT_SPEC,
        ganttSprintSpec?.takeIf { schedulingSettings.isSprintUsed },
      )
    )
  }

  /**
   * A MissingRowException drops the whole slice, and null is returned instead of a partial result.
   */
  private fun prepareSlice(rows: LongList, requiredAttributesSpecs: Stream<AttributeSpec<*>>): Slice<AttributeValuesProvider>? =
    try {
      val rowValues = prepareCachedAttributeValues(rows, requiredAttributesSpecs)
      Slice(rows, rowValues, -1)
    } catch (e: MissingRowException) {
      // skip this slice
      StructureUtil.warnExceptionIfDebug(logger, "Cannot get row attributes", e)
      null
    }

  /**
   * Rank-based priority is not loaded here. Any other priority is requested as a number.
   */
  private fun getNumericLevelingPriority(levelingPrioritySpec: AttributeSpec<LevelingPriority>?): AttributeSpec<*>? =
    if (levelingPrioritySpec != null && !issueFieldAttributeRegistry.isRankSpec(levelingPrioritySpec)) {
      getNumericSpec(levelingPrioritySpec)
    } else {
      null
    }

  /**
   * Nulls are removed first, so callers can put optional specs in the stream. All specs for all
   * rows then go to the service in a single call.
   */
  private fun prepareCachedAttributeValues(rows: LongList, requiredAttributesSpecs: Stream<AttributeSpec<*>>) =
    CacheSpecWrappingValuesProvider(
      attributeService.getAttributeValues(
        forestSpec,
        rows,
        requiredAttributesSpecs
          .filter(Objects::nonNull)
          .map { ForceCacheAttributeLoaderProvider.wrapIfStandard(it) }
          .collect(Collectors.toList())
      )
    )

  /**
   * The cast is unchecked because `as(ValueFormat.NUMBER)` only changes the requested format, not
   * the declared type.
   */
  private fun getNumericSpec(spec: AttributeSpec<LevelingPriority>?): AttributeSpec<Number>? {
    @Suppress("UNCHECKED_CAST")
    return spec?.`as`(ValueFormat.NUMBER) as AttributeSpec<Number>?
  }

  override fun canApply(change: EstimateChange): Boolean {
    // Only TIME_SPENT is loaded, and only for the changed row. If that row is missing,
    // prepareSlice yields null and the change is rejected.
    val rows = LongArray.create(change.rowId)
    val prepareAttributeValuesForSlice = prepareSlice(
      rows,
      Stream.of(CoreAttributeSpecs.TIME_SPENT),
    )
    val rowValues = prepareAttributeValuesForSlice?.value ?: return false
    // Time spent is wrapped in a lambda, so it is read only if the estimate provider asks for it.
    val timeSpentSupplier = {
      Duration.ofMillis(
        StructureUtil.nnl(rowValues.get(change.rowId, CoreAttributeSpecs.TIME_SPENT))
      )
    }
    // The provider comes from this row's own estimation settings, not from a per-slice map.
    val estimateProvider = estimateProviderFactory.createProvider(config.getEstimationSettings(change.rowId))
    // A null new estimate is checked as zero remaining; for example, clearing the field is
    // validated as Duration.ZERO.
    val newRemainingEstimate = change.newEstimate ?: Duration.ZERO
    return estimateProvider.updateEstimate(newRemainingEstimate, timeSpentSupplier).isValid
  }

  private fun getRowAttributes(
    rowId: Long,
    row: AttributeValuesProvider,
    estimateProviders: Map<SliceParams, EstimateProvider<*>>,
    fixedDurationProviders: Map<SliceParams, FixedDurationProvider<*>>
  ): GanttAttributes {
    val security = row.get(rowId, SECURITY_SPEC)
    val schedulingSettings: SchedulingSettings = config.getSchedulingSettings(rowId)

    @Suppress("UNCHECKED_CAST")
    val estimateProvider = estimateProviders.getValue(config.getParams(rowId)) as EstimateProvider<IssueInputParameters>

    @Suppress("UNCHECKED_CAST")
    val durationProvider =
      fixedDurationProviders.getValue(config.getParams(rowId)) as FixedDurationProvider<IssueInputParameters>

    // Each date is null when its scheduling field has no spec or the row has no value for it.
    val manualStart = getDateTime(rowId, row, schedulingSettings.start)
    val manualFinish = getDateTime(rowId, row, schedulingSettings.finish)
    val milestoneDate = getDateTime(rowId, row, schedulingSettings.milestone)
    val resolutionDate = getDateTime(rowId, row, schedulingSettings.resolutionFinish)
    val estimates = estimateProvider.getEstimates(rowId, row)
    val estimate = estimates.estimate.orElse(null)
    val timeEstimateFieldUsed = estimates.isTimeTrackingUsed
    val fixedDuration = durationProvider.getFixedDuration(rowId, row)
    // A row with no progress value counts as 0.0.
    val progress = row.get(rowId, internalProgressSpec)?.toDouble() ?: 0.0
    val storyPoints = estimates.storyPoints
    val maxUnits = MaxCapacityResolver.getValidMaxCapacityValue(
      row.get(rowId, schedulingSettings.maxCapacitySpec)
    )
    val resolved = rowId.isResolved(row)
    val parentId = rowId.parentId(row)
    val connectedSubtasksCount = rowId.connectedSubtasksCount(row)
    val sprint = rowId.sprint(row)
    // The arguments are positional, so their order must match the GanttAttributes constructor. The
    // literal flags and nulls fill slots that this provider does not derive from issue fields.
    return GanttAttributes(
      estimate,
      fixedDuration,
      progress,
      manualStart,
      manualFinish,
      milestoneDate,
      resolutionDate,
      null,
      true,
      false,
      false,
      false,
      storyPoints,
      security,
      maxUnits,
      resolved,
      false,
      sprint?.sprintId,
      sprint?.rapidViewId,
      null,
      parentId,
      timeEstimateFieldUsed,
      connectedSubtasksCount,
      null,
      null,
    )
  }

  private fun getDateTime(rowId: Long, row: AttributeValuesProvider, desc: SchedulingField): ManualDateTime? {
    // An unconfigured field yields no date instead of failing the lookup.
    if (desc.spec == null) {
      return null
    }
    val raw = row.get(rowId, desc.spec) ?: return null
    // constraintTimestamp turns the raw value into epoch milliseconds, and fromJira reads it in
    // the owner's zone, which may be null.
    return desc.fromJira(
      Instant.ofEpochMilli(constraintTimestamp(raw)),
      ownerZoneId,
    )
  }

  /**
   * Only the COMPLETE status category counts as resolved; a missing status or category means
   * unresolved.
   */
  private fun Long.isResolved(row: AttributeValuesProvider) =
    (row.get(this, STATUS))?.statusCategory?.key == StatusCategory.COMPLETE

  /**
   * Null when the row has no parent value; any number is widened to Long.
   */
  private fun Long.parentId(valuesProvider: AttributeValuesProvider): Long? =
    valuesProvider.get(this, PARENT_ID_SPEC)?.toLong()

  /**
   * Null when there is no sprint spec or the row has no sprint.
   */
  private fun Long.sprint(valuesProvider: AttributeValuesProvider): Sprint? =
    ganttSprintSpec?.let { sprintSpec -> valuesProvider.get(this, sprintSpec) }

  /**
   * Null when the value is absent; otherwise the number is narrowed to Int.
   */
  private fun Long.connectedSubtasksCount(valuesProvider: AttributeValuesProvider): Int? =
    valuesProvider.get(this, CONNECTED_SUBTASKS_COUNT_SPEC)?.toInt()

  companion object {
    private val logger = createLogger()
  }
}
