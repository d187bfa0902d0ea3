/*
 * A predicate that accepts a NamedLinkIdentity exactly when its identity part equals the linkId
 * fixed at construction.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.config.NamedLinkIdentity
import java.util.function.Predicate

internal class AbstractConfigValidatorCheckCrossSliceDependencyDirectionConflictsLinkNameClosure(private val linkId: ItemIdentity) : Predicate<NamedLinkIdentity> {
  override fun test(namedLinkIdentity: NamedLinkIdentity): Boolean {
    // The name part is discarded, so two links with different names but the same identity both
    // match.
    val (itemIdentity, _) = namedLinkIdentity
    return itemIdentity == linkId
  }
}
