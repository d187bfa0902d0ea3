package com.almworks.jira.structure.integration.insight

import com.almworks.structure.commons.util.CommonHacks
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
      CommonHacks.callMethod(CommonHacks.callMethod(event, "getObjectBean"), "getId") as? Int
    } catch (e: Exception) {
      logger.debug("cannot read the object of {}", event, e)
      null
    }
}
