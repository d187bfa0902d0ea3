package com.almworks.structure.gantt.action.data

import java.time.LocalDate

interface MarkerChangeFactory {
    /**
     * A null name, color or visibility leaves that property unchanged.
     */
    suspend fun changeMarker(
        ganttId: Long,
        id: Long,
        name: String?,
        date: LocalDate,
        colorId: Int?,
        alwaysVisible: Boolean?
    ): AttributeChange
}
