/*
 * Parses a nullable string to an Int; null, non-numeric or out-of-range input gives an empty
 * Optional, so "3000000000" gives empty.
 */
package com.almworks.structure.gantt.rest

import java.util.Optional

internal object AbstractConfigValidatorCompanionIntParserClosure : Function1<String?, Optional<Int>> {
  override operator fun invoke(it: String?): Optional<Int> =
    try {
      Optional.ofNullable(it?.toInt())
    } catch (e: NumberFormatException) {
      Optional.empty<Int>()
    }
}
