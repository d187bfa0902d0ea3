package com.almworks.jira.structure.integration.insight

import com.almworks.structure.commons.util.CommonHacks
import com.atlassian.jira.issue.customfields.CustomFieldType
import org.slf4j.LoggerFactory

/**
 * Insight (assets) helpers. Insight's classes are not loaded with the plug-in, so its objects are read by
 * reflection.
 */
object InsightUtils {
  private val logger = LoggerFactory.getLogger(InsightUtils::class.java)

  /** The id of the object that an Insight "object updated" event names; null when it cannot be read. */
  fun getObjectIdFromUpdatedEvent(event: Any): Int? =
    try {
      // Calls getObjectBean() on the event, then getId() on the bean; an id that is not an Int
      // gives null.
      CommonHacks.callMethod(CommonHacks.callMethod(event, "getObjectBean"), "getId") as? Int
    } catch (e: Exception) {
      // Any failure of either reflective call is logged at debug level only, and gives null.
      logger.debug("cannot read the object of {}", event, e)
      null
    }

  /** The plug-in key of Insight, the first part of its custom field types' keys. */
  const val INSIGHT_PLUGIN_KEY = "com.riadalabs.jira.plugins.insight"

  /** A custom field type of Insight's plug-in (its fields hold Insight objects). */
  fun isInsightObjectFieldType(type: CustomFieldType<*, *>): Boolean =
    type.key?.startsWith("$INSIGHT_PLUGIN_KEY:") == true

  /** The keys of the Insight field types whose objects the plug-in can write: none while Insight is not installed. */
  fun getEffectSupportingFieldTypes(): List<String> = emptyList()

  /**
   * Always false while getEffectSupportingFieldTypes() is empty; a type must both belong to
   * Insight and be listed there.
   */
  fun isEffectSupportingObjectFieldType(type: CustomFieldType<*, *>): Boolean =
    isInsightObjectFieldType(type) && type.key in getEffectSupportingFieldTypes()
}
