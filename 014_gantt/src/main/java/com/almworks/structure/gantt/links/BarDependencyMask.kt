package com.almworks.structure.gantt.links

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * The bit mask for [BarDependency].
 *
 * [code] contains a bit indicator for a corresponding part of a [BarDependency].
 */
data class BarDependencyMask(val code: Int) {

  /**
   * True whenever the dependency bit is set, whether or not the lag time bit is set too; a code of
   * 3 counts.
   */
  fun hasDependency() = (code and DEPENDENCY.code) != 0
  fun hasLagTime() = (code and LAG_TIME.code) != 0
  /**
   * Only the exact code 2 qualifies; code 3 has lag time but is not lag time only.
   */
  val isOnlyLagTime get() = code == LAG_TIME.code

  companion object {

    @JvmField
    val DEPENDENCY = BarDependencyMask(1)
    @JvmField
    val LAG_TIME = BarDependencyMask(2)
    @JvmField
    val ALL = BarDependencyMask(DEPENDENCY.code or LAG_TIME.code)

    @JvmStatic
    fun of(mask: Int?): BarDependencyMask {
      // A null mask means no restriction, so it maps to ALL; known codes reuse the shared
      // instances, and any other value is wrapped as is.
      return when (mask) {
        null,
        ALL.code -> ALL
        DEPENDENCY.code -> DEPENDENCY
        LAG_TIME.code -> LAG_TIME
        else -> BarDependencyMask(mask)
      }
    }
  }
}
