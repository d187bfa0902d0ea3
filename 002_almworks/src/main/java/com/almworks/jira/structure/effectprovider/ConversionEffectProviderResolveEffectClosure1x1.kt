/*
 * Performs an action step and returns only the error text from its outcome, or null when there is
 * none.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.api.util.I18nText

internal object ConversionEffectProviderResolveEffectClosure1x1: (ConversionEffectProvider.ActionStep<*>) -> I18nText? {
  override fun invoke(it: ConversionEffectProvider.ActionStep<*>): I18nText? = it.perform().error
}
