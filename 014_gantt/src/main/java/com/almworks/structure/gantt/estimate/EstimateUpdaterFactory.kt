package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.estimate.converter.CustomFieldDurationConverter

/**
 * Makes the updaters that turn a new estimate into the update parameters of the estimate's storage: time tracking,
 * a custom estimate field, a fixed duration field.
 */
interface EstimateUpdaterFactory<EstimateUpdateParameters> {
    fun timeTracking(settings: EstimationSettings): TimeTrackingEstimateUpdater<EstimateUpdateParameters>

    fun customField(spec: AttributeSpec<*>, converter: CustomFieldDurationConverter<*>): CustomEstimateUpdater<EstimateUpdateParameters>

    /**
     * Takes the settings rather than an attribute spec, unlike customField.
     */
    fun fixedDuration(settings: EstimationSettings, converter: CustomFieldDurationConverter<*>): FixedDurationUpdater<EstimateUpdateParameters>
}
