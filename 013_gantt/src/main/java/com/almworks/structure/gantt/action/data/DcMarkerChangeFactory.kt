/*
 * Implements MarkerChangeFactory by passing the marker's fields unchanged, in the same order, into
 * a new MarkerDateChange, and does nothing that suspends.
 */
package com.almworks.structure.gantt.action.data

import java.time.LocalDate

class DcMarkerChangeFactory : MarkerChangeFactory {
    override suspend fun changeMarker(
        ganttId: Long,
        id: Long,
        name: String?,
        date: LocalDate,
        colorId: Int?,
        alwaysVisible: Boolean?
    ): AttributeChange {
        return MarkerDateChange(
            ganttId,
            id,
            name,
            date,
            colorId,
            alwaysVisible
        )
    }
}
