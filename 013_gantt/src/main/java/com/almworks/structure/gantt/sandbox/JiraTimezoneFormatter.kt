/*
 * Turns a time zone id into a "gmtOffset city" label, using time zone infos fetched once, at
 * construction, for the current Structure user.
 */
package com.almworks.structure.gantt.sandbox

import com.almworks.jira.structure.api.auth.StructureAuth
import com.atlassian.jira.bc.JiraServiceContextImpl
import com.atlassian.jira.timezone.TimeZoneInfo
import com.atlassian.jira.timezone.TimeZoneService

class JiraTimezoneFormatter(timeZoneService: TimeZoneService) {
  private val zones: Map<String, TimeZoneInfo>
  
  init {
    val context = JiraServiceContextImpl(StructureAuth.getUser())
    // If two infos share an id, associateBy keeps the last one.
    zones = timeZoneService.getTimeZoneInfos(context).associateBy { it.timeZoneId }
  }
  
  fun format(zoneId: String): String {
    // Unknown ids come back unchanged, so a failed lookup does not throw.
    val info = zones[zoneId] ?: return zoneId
    return "${info.gmtOffset} ${info.city}"
  }
}
