/*
 * Carries a resource's identity and display data, such as name, user name, timezone, calendar name
 * and avatar URL, serialized by Jackson under the listed property names. Only type is non-null;
 * every other field may be absent.
 */
package com.almworks.structure.gantt.attributes

import org.codehaus.jackson.annotate.JsonProperty

data class GanttResourceValue (
        @JsonProperty("resourceItemId")
        val resourceItemId: String?,
        @JsonProperty("rawValue")
        val rawValue: String?,
        @JsonProperty("name")
        val name: String?,
        @JsonProperty("type")
        val type: String,
        @JsonProperty("userName")
        val userName: String?,
        @JsonProperty("timezone")
        val timezone: String?,
        @JsonProperty("calendarName")
        val calendarName: String?,
        @JsonProperty("avatarUrl")
        val avatarUrl: String?)
