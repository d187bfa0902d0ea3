/*
 * Exposes four boolean leveling flags as a public API interface with no behaviour of its own.
 */
package com.almworks.structure.gantt.rest.data.leveling

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestLevelingOptions {
  val levelManual: Boolean
  val levelResolved: Boolean
  val levelInProgress: Boolean
  val clearLevelingDelay: Boolean
}
