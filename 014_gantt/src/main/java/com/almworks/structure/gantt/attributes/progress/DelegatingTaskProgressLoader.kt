/*
 * Computes task progress for one row by choosing between a time-tracking loader and a
 * resolution-based loader. loadValue first checks the row's time-tracking fields and its custom
 * estimate through the context. It then hands both flags and two lazy suppliers to
 * EstimationStrategyResolvingDelegate, which decides which supplier runs. Both loaders are also
 * given to the composite base class, and the global trail adds an extra trail set to the trail the
 * base gathers.
 */
package com.almworks.structure.gantt.attributes.progress

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.AttributeValue
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeContext
import com.almworks.jira.structure.api.attribute.loader.SingleRowAttributeLoader
import com.almworks.jira.structure.api.attribute.loader.TrailItemSet
import com.almworks.jira.structure.api.attribute.loader.composition.CompositeAttributeLoader
import com.almworks.jira.structure.api.row.StructureRow
import com.almworks.structure.gantt.EstimationStrategyResolvingDelegate
import com.almworks.structure.gantt.estimate.AttributeValuesProvider
import com.almworks.structure.gantt.estimate.EstimationSettings
import org.apache.commons.lang3.StringUtils
import java.util.function.Supplier

class DelegatingTaskProgressLoader<T>(
  private val config: EstimationSettings,
  spec: AttributeSpec<T>,
  private val timeTrackingProgressLoader: SingleRowAttributeLoader<T>,
  private val resolvedTaskProgressLoader: SingleRowAttributeLoader<T>,
  private val additionalGlobalTrail: TrailItemSet
) : CompositeAttributeLoader<T, SingleRowAttributeLoader<T>>(
  spec,
  listOf(
    timeTrackingProgressLoader,
    resolvedTaskProgressLoader
  )
), SingleRowAttributeLoader<T> {

  private val estimationStrategyResolvingDelegate = EstimationStrategyResolvingDelegate(config)
  /**
   * The custom estimate spec is read from the settings once, when the loader is built, and is
   * reused for every row.
   */
  private val customEstimateSpec: AttributeSpec<*> = config.readFormattedCustomEstimateSpec()

  /**
   * The suppliers keep both loaders lazy, so a loader runs only if the delegate calls its
   * supplier. Each check wraps the same context in a new adapter.
   */
  override fun loadValue(row: StructureRow, context: SingleRowAttributeContext): AttributeValue<T>? =
    estimationStrategyResolvingDelegate.resolve<AttributeValue<T>?>(
      hasTimeTracking(row.rowId, ContextAttributeValuesAdapter(context)),
      hasCustomEstimate(row.rowId, ContextAttributeValuesAdapter(context)),
      Supplier { timeTrackingProgressLoader.loadValue(row, context) },
      Supplier { resolvedTaskProgressLoader.loadValue(row, context) }
    )

  //when neither original nor remaining estimate, time spent nor custom estimate are set, we use progress via resolution
  private fun hasTimeTracking(rowId: Long, attributeValues: AttributeValuesProvider): Boolean {
    val remainingEstimate: Long? = attributeValues.get(rowId, SharedAttributeSpecs.REMAINING_ESTIMATE)
    // When the settings select remaining estimate only, a row counts as time-tracked only if a
    // remaining estimate is set, and time spent and original estimate are ignored.
    if (config.useTimeTrackingRemainingEstimate()) {
      return remainingEstimate != null
    }
    val timeSpent = attributeValues.get(rowId, SharedAttributeSpecs.TIME_SPENT)
    val originalEstimate = attributeValues.get(rowId, SharedAttributeSpecs.ORIGINAL_ESTIMATE)
    // A set remaining or original estimate counts even when it is zero, but time spent counts only
    // above zero. For example, time spent of 0 with no estimates gives false. && binds tighter
    // than ||.
    return remainingEstimate != null || originalEstimate != null || timeSpent != null && timeSpent > 0
  }

  /**
   * A number counts when it is zero or more, so 0 is a custom estimate and -1 is not. A string
   * counts when it is not blank. Null or any other type counts as no estimate.
   */
  private fun hasCustomEstimate(rowId: Long, attributeValues: AttributeValuesProvider): Boolean =
    when (val value = attributeValues.get(rowId, customEstimateSpec)) {
      is Number -> value.toDouble() >= 0
      is String -> !StringUtils.isBlank(value)
      else -> false
    }

  /**
   * The explicit super<CompositeAttributeLoader> picks the composite's trail, because the class
   * inherits getGlobalTrail from both the base class and the interface. The extra trail is merged
   * into that result.
   */
  override fun getGlobalTrail(): TrailItemSet = additionalGlobalTrail.union(super<CompositeAttributeLoader>.getGlobalTrail())
}
