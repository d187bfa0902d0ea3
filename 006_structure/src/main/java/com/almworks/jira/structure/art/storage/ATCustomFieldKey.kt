/*
 * Keys a stored value by custom field id and serializes it with the type tag "custom".
 */
package com.almworks.jira.structure.art.storage

internal data class ATCustomFieldKey(val customFieldId: Long) : ATFieldKey {
  override val fieldType: String
    get() = FIELD_TYPE
  companion object {
    const val FIELD_TYPE = "custom"
  }
}
