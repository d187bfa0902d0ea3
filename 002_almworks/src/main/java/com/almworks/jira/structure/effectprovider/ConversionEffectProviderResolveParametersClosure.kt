/*
 * Formats one parameter as key=value by using the resolved parameters' description of it. When
 * that description is null, it writes "<?>" as the value.
 */
package com.almworks.jira.structure.effectprovider

import com.almworks.jira.structure.effectprovider.parameter.EffectProviderParameter
import java.util.Objects

internal class ConversionEffectProviderResolveParametersClosure(
  private val rp: ResolvedParameters
): (EffectProviderParameter<*>) -> String {
  override fun invoke(p: EffectProviderParameter<*>): String = p.key + "=" + Objects.toString(rp.describe(p), "<?>")
}
