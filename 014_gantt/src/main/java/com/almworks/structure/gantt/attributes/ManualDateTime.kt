package com.almworks.structure.gantt.attributes

import java.time.LocalDateTime

/**
 * A manually set date of a bar, as a wall time and the kind of zone it is given in.
 */
data class ManualDateTime(val dateTime: LocalDateTime, val type: ZoneType)
