/*
 * Converts lists of attribute changes to a JSON string and back.
 */
package com.almworks.structure.gantt.sandbox

import com.almworks.structure.gantt.action.data.AttributeChange

interface DataActionSerializer {
    fun serialize(dataActions: List<AttributeChange>): String
    /**
     * Accepts a null string but returns a non-null list.
     */
    fun deserialize(dataActionsJson: String?): List<AttributeChange>
}
