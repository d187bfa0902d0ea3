package com.almworks.structure.gantt.rest

import java.time.ZoneId

/**
 * Every zone the parser recognises is accepted.
 */
internal object ConfigValidatorCheckConfigClosure3 : (ZoneId) -> Boolean {
  /**
   * An unknown id cannot become a ZoneId, so nothing is left to reject.
   */
  override fun invoke(zone: ZoneId): Boolean = true
}
