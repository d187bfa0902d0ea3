/*
 * JSON key names shared by toJson and fromJson. Renaming any of them makes previously stored
 * values unreadable.
 */
@file:JvmName("ArtificialTaskStoredValuesSerializerKt")

package com.almworks.jira.structure.art.storage

internal const val FIELD_TYPE = "fieldType"
internal const val FIELD_ID = "fieldId"
internal const val FIELDS_KEY = "fields"
internal const val CUSTOM_FIELD_ID = "customFieldId"
internal const val TYPE_ID = "typeId"
internal const val VALUE = "value"
