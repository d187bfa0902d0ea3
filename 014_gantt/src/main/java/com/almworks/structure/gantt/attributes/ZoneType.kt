package com.almworks.structure.gantt.attributes

/**
 * How the local date-time of a [ManualDateTime] is to be read.
 */
enum class ZoneType {
    /** The wall time in UTC of an instant, as date-time fields hold it. */
    UTC,
    /** A calendar date-time without zone, as date-only fields hold it: the same wall time in any zone. */
    FLOATING,
    /** Already the wall time in the resource zone of the row; the only form the scheduler takes. */
    RESOURCE
}
