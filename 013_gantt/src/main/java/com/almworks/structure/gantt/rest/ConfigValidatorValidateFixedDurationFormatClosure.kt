package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.config.CustomEstimateFormat

/**
 * Story points are no fixed duration format.
 */
internal object ConfigValidatorValidateFixedDurationFormatClosure : (CustomEstimateFormat<*>) -> Boolean {
  /**
   * Every other format passes, including any added later.
   */
  override fun invoke(format: CustomEstimateFormat<*>): Boolean = format != CustomEstimateFormat.STORY_POINTS
}
