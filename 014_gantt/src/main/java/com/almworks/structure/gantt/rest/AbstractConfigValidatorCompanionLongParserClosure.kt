/*
 * Parses a nullable string to a Long; null, non-numeric or out-of-range input gives an empty
 * Optional instead of throwing.
 */
package com.almworks.structure.gantt.rest

import java.util.Optional

internal object AbstractConfigValidatorCompanionLongParserClosure: Function1<String?, java.util.Optional<Long>> {
  override operator fun invoke(it: String?): Optional<Long> =
    try {
      Optional.ofNullable(it?.toLong())
    } catch (e: NumberFormatException) {
      Optional.empty<Long>()
    }
}
