/*
 * Web-resource condition that shows its resource only when Structure is available and not
 * disabled; the init parameters and query parameters are ignored.
 */
package com.almworks.structure.gantt.checker

import com.almworks.structure.gantt.util.isStructureAvailable
import com.almworks.structure.gantt.util.isStructureDisabled
import com.atlassian.plugin.webresource.QueryParams
import com.atlassian.plugin.webresource.condition.UrlReadingCondition
import com.atlassian.plugin.webresource.url.UrlBuilder

class GanttStructureAvailableCondition : UrlReadingCondition {

  override fun init(params: MutableMap<String, String>?) { }

  override fun shouldDisplay(params: QueryParams?): Boolean =
    isStructureAvailable() && !isStructureDisabled()

  /**
   * Adds nothing to the URL, so shouldDisplay receives no query values from this condition.
   */
  override fun addToUrl(urlBuilder: UrlBuilder?) { }
}
