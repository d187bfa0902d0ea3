/*
 * Sealed base for changes aimed at a single row, holding its id and zone.
 */
package com.almworks.structure.gantt.services.change

import com.atlassian.annotations.PublicApi

import java.time.ZoneId

@PublicApi
sealed class GanttBarChange protected constructor(val rowId: Long, val zoneId: ZoneId) : GanttChange
