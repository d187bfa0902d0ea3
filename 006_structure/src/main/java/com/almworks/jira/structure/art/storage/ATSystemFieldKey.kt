/*
 * Keys a stored value by a system field and serializes it with the type tag "system". Equality
 * follows the wrapped field.
 */
package com.almworks.jira.structure.art.storage

import com.almworks.jira.structure.art.ArtificialTaskField

internal data class ATSystemFieldKey(val field: ArtificialTaskField) : ATFieldKey {
  override val fieldType: String
    get() = Companion.FIELD_TYPE

  companion object {
    const val FIELD_TYPE = "system"
  }
}
