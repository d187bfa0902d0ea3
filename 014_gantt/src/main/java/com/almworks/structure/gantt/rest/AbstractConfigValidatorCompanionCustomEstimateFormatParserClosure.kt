/*
 * Reads the string as a long through longParser, then maps that number to a format through
 * CustomEstimateFormat.forValue; an empty result stays empty.
 */
package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.config.CustomEstimateFormat
import java.util.Optional

internal object AbstractConfigValidatorCompanionCustomEstimateFormatParserClosure : Function1<String?, java.util.Optional<CustomEstimateFormat<*>>> {
  override operator fun invoke(formatStr: String?): Optional<CustomEstimateFormat<*>> =
    AbstractConfigValidator.longParser(formatStr).map { CustomEstimateFormat.forValue(it) }
}
