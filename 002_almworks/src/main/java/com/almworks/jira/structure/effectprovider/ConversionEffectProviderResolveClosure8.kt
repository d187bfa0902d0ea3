/*
 * Ignores its Unit input and always returns a successful Response that holds Unit.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.util.Response

internal object ConversionEffectProviderResolveClosure8: (Unit) -> Response<*> {
  override fun invoke(it: Unit): Response<*> = Response.value(Unit)
}
