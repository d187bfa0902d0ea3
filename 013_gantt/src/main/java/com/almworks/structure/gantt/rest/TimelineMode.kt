/*
 * Timeline start modes, each pairing a string key with a numeric-string id.
 */
package com.almworks.structure.gantt.rest

enum class TimelineMode(val key: String, val id: String) {
    PROJECT_START("projectStart", "0"),
    FIXED_START("fixedStart", "1"),
    TODAY("fromToday", "2")
}
