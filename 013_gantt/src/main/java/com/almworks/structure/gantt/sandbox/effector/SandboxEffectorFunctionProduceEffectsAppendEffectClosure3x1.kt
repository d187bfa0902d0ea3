/*
 * Forwards each stored effect to a shared collector and then sets the shared flag to true, so the
 * flag afterwards shows whether any effect was appended.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.effect.StoredEffect
import com.almworks.jira.structure.api.effector.EffectCollector
import java.util.concurrent.atomic.AtomicReference

internal class SandboxEffectorFunctionProduceEffectsAppendEffectClosure3x1(
  private val effectCollector: EffectCollector,
  private val mergedIntoIssueField: AtomicReference<Boolean?>
) : (StoredEffect) -> Unit {

  override fun invoke(effect: StoredEffect) {
    effectCollector.addEffect(effect)
    // Only ever set to true here; it keeps its earlier value, possibly null, until the first
    // effect arrives.
    mergedIntoIssueField.set(true)
  }

}
