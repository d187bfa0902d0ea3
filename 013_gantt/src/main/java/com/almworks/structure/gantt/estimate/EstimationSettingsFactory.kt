/*
 * Declares how EstimationSettings are built from one slice's SliceParams.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.structure.gantt.config.SliceParams

interface EstimationSettingsFactory {
	fun create(sliceParams: SliceParams): EstimationSettings
}
