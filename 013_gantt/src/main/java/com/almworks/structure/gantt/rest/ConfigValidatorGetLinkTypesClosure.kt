package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.ServerGanttIdFactory
import com.almworks.structure.gantt.config.NamedLinkIdentity
import com.atlassian.jira.issue.link.IssueLinkType
import java.util.function.Function

/**
 * A link type with the identity the validator's link type parser gives for its id, and its name.
 */
internal object ConfigValidatorGetLinkTypesClosure : Function<IssueLinkType, NamedLinkIdentity> {
  /**
   * The id goes through the parser's string form, so the identity equals the one the parser gives
   * for the same id text.
   */
  override fun apply(linkType: IssueLinkType): NamedLinkIdentity =
    NamedLinkIdentity(ServerGanttIdFactory.parseLinkType(linkType.id.toString()), linkType.name)
}
