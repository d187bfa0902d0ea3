/*
 * A planning task change whose field and value are both typed to a local date.
 */
package com.almworks.structure.gantt.action.data

import java.time.LocalDate

data class PlanningSchedulingDateTaskChange(override val rowId: Long,
                                            override val field: PlanningTaskField<LocalDate>,
                                            override val value: LocalDate?) : PlanningTaskChange<LocalDate>
