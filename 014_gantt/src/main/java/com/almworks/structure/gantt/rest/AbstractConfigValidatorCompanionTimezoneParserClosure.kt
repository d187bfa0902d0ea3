/*
 * Parses a string as a ZoneId and returns an empty Optional when ZoneId.of rejects it.
 */
package com.almworks.structure.gantt.rest

import java.time.DateTimeException
import java.time.ZoneId
import java.util.Optional

internal object AbstractConfigValidatorCompanionTimezoneParserClosure : Function1<String?, Optional<ZoneId>> {
  override operator fun invoke(it: String?): Optional<ZoneId> =
    try {
      Optional.of(ZoneId.of(it))
    } catch (e: DateTimeException) {
      Optional.empty<ZoneId>()
    }
}
