package com.almworks.structure.gantt.sandbox.effector

import com.almworks.structure.gantt.rest.data.sandbox.history.Param
import com.almworks.structure.gantt.rest.data.sandbox.history.RestHistoryChange
import com.almworks.structure.gantt.rest.data.sandbox.history.RestResource
import com.almworks.structure.gantt.rest.data.sandbox.history.change.PARAM_PLACEHOLDER

/**
 * A resource setting's message with its parameter's text in place of the placeholder.
 */
internal object SandboxResourceSettingsEffectProviderResolveMessagesClosure2 : (RestHistoryChange.Resource) -> CharSequence {
  override fun invoke(change: RestHistoryChange.Resource): CharSequence {
    // The parameter's text is either the text parameter's value or the resource's display name.
    val text = when (val param = change.param) {
      is Param.TextParam -> param.value
      is Param.ResourceParam -> when (val resource = param.value) {
        is RestResource.User -> resource.user.displayName
        is RestResource.Tempo -> resource.name
      }
      // With no parameter, the message is returned as it is and the placeholder is left untouched.
      null -> return change.message
    }
    // A null text removes the placeholder, so the placeholder never shows in the message.
    return change.message.replace(PARAM_PLACEHOLDER, text ?: "")
  }
}
