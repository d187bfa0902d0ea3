/*
 * Four flags, each naming a resource setting to clear, with PersistableEnum ranks 0 to 3.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.util.PersistableEnum

enum class ResourceAttributeFlag(override val rank: Int) : PersistableEnum {
    CLEAR_CALENDAR_ID(0),
    CLEAR_ZONE_ID(1),
    CLEAR_AVAILABILITY(2),
    CLEAR_DEFAULT_CAPACITY(3);
}
