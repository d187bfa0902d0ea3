/*
 * A function that delegates the identity check to
 * AbstractConfigValidator.positiveAndGreaterThanZero and returns its result unchanged.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.item.ItemIdentity

internal object AbstractConfigValidatorConfiguredLinksLinkIdsClosure: Function1<ItemIdentity, Boolean> {
  override operator fun invoke(it: ItemIdentity): Boolean =
    AbstractConfigValidator.positiveAndGreaterThanZero(it)
}
