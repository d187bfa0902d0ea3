/*
 * Converts a map of field keys to nullable values into a JSON object with a "fields" array, and
 * back again. toJson writes one entry per key with its type tag and identifier, and adds a typeId
 * and an encoded value when the value is non-null. fromJson rebuilds an insertion-ordered map,
 * skips entries whose key cannot be rebuilt, and lets getFieldValue choose the decoder by typeId.
 * User values are resolved through the injected UserManager.
 */
package com.almworks.jira.structure.art.storage

import com.almworks.jira.structure.api.util.MapObject
import com.almworks.jira.structure.art.ArtificialTaskField
import com.almworks.jira.structure.art.ArtificialTaskFieldValue
import com.almworks.jira.structure.art.Storage
import com.almworks.jira.structure.rest.v2.takeDateTimeValue
import com.almworks.jira.structure.rest.v2.takeDateValue
import com.almworks.jira.structure.rest.v2.takeDoubleValue
import com.almworks.jira.structure.rest.v2.takeDurationValue
import com.almworks.jira.structure.rest.v2.takeLong
import com.almworks.jira.structure.rest.v2.takeLongListValue
import com.almworks.jira.structure.rest.v2.takeString
import com.almworks.jira.structure.rest.v2.takeStringListValue
import com.almworks.jira.structure.rest.v2.takeStringValue
import com.almworks.jira.structure.rest.v2.takeTextValue
import com.almworks.jira.structure.rest.v2.takeUserValue
import com.atlassian.jira.user.util.UserManager
import com.atlassian.jira.util.json.JSONArray
import com.atlassian.jira.util.json.JSONObject

/**
 * Serializes artificial task field values to and from JSON
 */
internal class ArtificialTaskStoredValuesSerializer(
        private val userManager: UserManager) {

  fun toJson(fields: Map<ATFieldKey, ArtificialTaskFieldValue?>): String {
    val json = JSONObject()
    for ((k, v) in fields) {
      val field = JSONObject()
      when (k) {
        is ATCustomFieldKey -> {
          field.put(CUSTOM_FIELD_ID, k.customFieldId)
        }
        is ATSystemFieldKey -> {
          // fieldId is written only for JSON_FIELD storage. Other system fields get an entry
          // without fieldId, and fromJson drops that entry on read.
          if (k.field.storage === Storage.JSON_FIELD) {
            field.put(FIELD_ID, k.field.fieldId)
          }
        }
      }
      field.put(FIELD_TYPE, k.fieldType)
      // A null value writes only the key parts, with no typeId or value.
      if (v != null) {
        field.put(TYPE_ID, v.type.id)
        field.put(VALUE, v.toJsonParam())
      }
      // append makes "fields" an array on its first call and adds to it afterwards. An empty map
      // therefore produces "{}".
      json.append(FIELDS_KEY, field)
    }
    return json.toString()
  }

  /**
   * The result keeps the stored order. If two entries rebuild to an equal key, the later one
   * overwrites the earlier.
   */
  fun fromJson(jsonStr: String): Map<ATFieldKey, ArtificialTaskFieldValue?> {
    val json = MapObject(JSONObject(jsonStr))
    val fields = json.getObjectList(FIELDS_KEY)
    val resultFields = LinkedHashMap<ATFieldKey, ArtificialTaskFieldValue?>()
    for (field in fields) {
      // Entries with no fieldType, or with a fieldType that is neither tag, are skipped.
      val fieldTypeStr = field[FIELD_TYPE]?.takeString() ?: continue
      val fieldKey: ATFieldKey = when (fieldTypeStr) {
        // A system entry is kept only if fieldId names a known field stored as JSON_FIELD, which
        // mirrors the check in toJson.
        ATSystemFieldKey.FIELD_TYPE -> ATSystemFieldKey(
                field[FIELD_ID]?.takeString()?.let { ArtificialTaskField.of(it)?.takeIf { it.storage == Storage.JSON_FIELD } } ?: continue
        )
        ATCustomFieldKey.FIELD_TYPE -> ATCustomFieldKey(field[CUSTOM_FIELD_ID]?.takeLong() ?: continue)
        else -> continue
      }
      val value = field[VALUE]
      // An unknown typeId yields a null value, but the key is still put into the map.
      resultFields[fieldKey] = getFieldValue(field.getInt(TYPE_ID), value)
    }
    return resultFields
  }

  private fun getFieldValue(typeId: Int, rawValue: Any?): ArtificialTaskFieldValue? {
    return when (typeId) {
      ArtificialTaskFieldValueType.DATETIME.id -> rawValue.takeDateTimeValue()
      ArtificialTaskFieldValueType.DATE.id -> rawValue.takeDateValue()
      ArtificialTaskFieldValueType.NUMERIC.id -> rawValue.takeDoubleValue()
      ArtificialTaskFieldValueType.STRING.id -> rawValue.takeStringValue()
      ArtificialTaskFieldValueType.TEXT.id -> rawValue.takeTextValue()
      ArtificialTaskFieldValueType.DURATION.id -> rawValue.takeDurationValue()
      ArtificialTaskFieldValueType.USER.id -> rawValue.takeUserValue(userManager)
      // If the raw value is not a JSONArray, null is passed to the list converter.
      ArtificialTaskFieldValueType.LONGLIST.id -> (rawValue as? JSONArray)?.jsonArrayToList().takeLongListValue()
      ArtificialTaskFieldValueType.STRINGLIST.id -> (rawValue as? JSONArray)?.jsonArrayToList().takeStringListValue()
      else -> null
    }
  }

  /**
   * Copies the elements by index in order, so an empty array gives an empty list.
   */
  private fun JSONArray.jsonArrayToList(): List<Any?>? =
      (0 until length()).map { get(it) }
}
