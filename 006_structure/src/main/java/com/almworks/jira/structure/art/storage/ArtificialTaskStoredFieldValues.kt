/*
 * Prefix for custom field names, plus helpers that build a key from a system field or from a
 * custom field id.
 */
package com.almworks.jira.structure.art.storage

import com.almworks.jira.structure.art.ArtificialTaskField

internal const val CF_PREFIX = "customfield_"

internal fun ArtificialTaskField.atFieldKey(): ATFieldKey = ATSystemFieldKey(this)

internal fun atFieldKey(customFieldId: Long): ATFieldKey = ATCustomFieldKey(customFieldId)
