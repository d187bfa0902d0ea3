/*
 * Timeline marker with a calendar date; customColor defaults to 0 and alwaysVisible to false.
 */
package com.almworks.structure.gantt.timeline

import com.atlassian.annotations.PublicApi
import java.time.LocalDate

@PublicApi
data class CustomMarker(
    val id: Long,
    val name: String,
    val date: LocalDate,
    val colorId: Int,
    val customColor: Int = 0,
    val alwaysVisible: Boolean = false
)
