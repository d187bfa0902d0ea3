@file:JvmName("ArtificialTaskManagerImplKt")

package com.almworks.jira.structure.art

import java.util.Locale

/**
 * Fixed locale for durations, so their text does not depend on the server default locale.
 */
internal val DURATION_LOCALE = Locale.US

/**
 * Custom field types for which errors are ignored.
 */
internal val IGNORE_ERRORS_FOR_CF_TYPES: Set<String> =
    setOf("com.pyxis.greenhopper.jira:gh-epic-label")

internal const val TEXT_FIELD_CUSTOM_FIELD_KEY =
    "com.atlassian.jira.plugin.system.customfieldtypes:textfield"

/**
 * Maximum length of a text in a custom field of type [TEXT_FIELD_CUSTOM_FIELD_KEY].
 */
internal const val MAXIMUM_TEXT_LENGTH = 255

/**
 * For example, 10010 gives "customfield_10010".
 */
fun cfKey(customFieldId: Long): String = "customfield_$customFieldId"
