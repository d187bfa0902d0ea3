/*
 * Identity mapping over error strings: it returns the given collection itself, unchanged.
 */
package com.almworks.jira.structure.effectprovider

internal object ConversionEffectProviderGetJoinedErrorClosure: (Collection<String>) -> Collection<String> {
  override fun invoke(it: Collection<String>): Collection<String> = it
}
