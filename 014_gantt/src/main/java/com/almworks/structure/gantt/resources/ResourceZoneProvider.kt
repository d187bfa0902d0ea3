/*
 * Declares lookup of an optional time zone for a user key.
 */
package com.almworks.structure.gantt.resources

import java.time.ZoneId

interface ResourceZoneProvider {
    fun getZoneId(userKey: String): ZoneId?
}
