/*
 * Parses a nullable string into a LinkDirection by its exact, case-sensitive constant name; null
 * or an unmatched name yields an empty Optional.
 */
package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.links.LinkDirection
import java.util.Optional

internal object AbstractConfigValidatorCompanionLinkDirectionParserClosure : Function1<String?, Optional<LinkDirection>> {
  override operator fun invoke(it: String?): Optional<LinkDirection> =
    try {
      Optional.ofNullable(it?.let { LinkDirection.valueOf(it) })
    } catch (e: IllegalArgumentException) {
      Optional.empty<LinkDirection>()
    }
}
