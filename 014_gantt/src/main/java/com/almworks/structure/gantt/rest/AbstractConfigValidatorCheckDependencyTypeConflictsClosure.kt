/*
 * A predicate that accepts a NamedLinkIdentity whose identity occurs in the given list, ignoring
 * its name.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.config.NamedLinkIdentity
import java.util.function.Predicate

internal class AbstractConfigValidatorCheckDependencyTypeConflictsClosure(private val ids: List<ItemIdentity>) : Predicate<NamedLinkIdentity> {
  override fun test(namedLinkIdentity: NamedLinkIdentity): Boolean {
    val (itemIdentity, _) = namedLinkIdentity
    // Membership is tested with equals over the whole list, so duplicate entries in ids change
    // nothing.
    return itemIdentity in ids
  }
}
