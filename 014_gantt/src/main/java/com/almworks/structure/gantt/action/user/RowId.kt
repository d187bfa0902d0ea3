package com.almworks.structure.gantt.action.user

/**
 * A structure row id, as the bar actions name it (their `rowId` overrides `BarUserAction.rowId: Long`).
 */
typealias RowId = Long
