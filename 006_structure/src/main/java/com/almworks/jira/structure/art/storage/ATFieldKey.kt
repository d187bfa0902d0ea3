/*
 * Sealed key for a stored field value. of() turns a prefixed name into a custom key, and any other
 * name into a system key or null.
 */
package com.almworks.jira.structure.art.storage

import com.almworks.jira.structure.art.ArtificialTaskField

sealed interface ATFieldKey {
  val fieldType: String
  companion object {
    fun of(name: String): ATFieldKey? {
      if (name.startsWith(CF_PREFIX)) {
        val s = name.substring(CF_PREFIX.length)
        // A non-numeric suffix, such as "customfield_abc", makes toLong throw instead of returning
        // null.
        return ATCustomFieldKey(s.toLong())
      }
      return ArtificialTaskField.of(name)?.let { ATSystemFieldKey(it) }
    }
  }
}
