/*
 * Holds a reference by numeric id, by name or by both, serialized by Jackson and convertible to
 * and from a plain map with keys id and name.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.gantt.util.TypeUtils
import org.codehaus.jackson.annotate.JsonCreator
import org.codehaus.jackson.annotate.JsonProperty

data class GanttRef @JsonCreator constructor(@JsonProperty("id") val id: Long? = null,
                     @JsonProperty("name") val name: String? = null) {

    fun hasValue() = id != null || name != null

    /**
     * Absent fields are left out, and a reference with neither field yields null; for example,
     * GanttRef(5, null) gives a map holding only id 5.
     */
    fun toMap(): Map<String, Any>? = if (!(hasValue())) null else
        mutableMapOf<String, Any>().apply {
            if (id != null) put(ID, id)
            if (name != null) put(NAME, name)
        }


    companion object {
        private const val ID = "id"
        private const val NAME = "name"

        @JvmStatic
        fun fromMap(map: Map<*, *>): GanttRef? {
            val id = TypeUtils.getLongParameter(map, ID)
            val name = TypeUtils.getStringParameter(map, NAME)
            // A map with neither parameter gives null rather than an empty reference.
            return if (id == null && name == null) null else GanttRef(id, name)
        }
    }
}
