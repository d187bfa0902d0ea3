/*
 * Pairs estimate type with settings; data-class equality lets it key maps.
 */
package com.almworks.structure.gantt.estimate

data class EstimateProviderDescriptor internal constructor(val type: EstimateType, val settings: EstimationSettings)
