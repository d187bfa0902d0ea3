/*
 * Turns a LevelingResource into a REST object carrying its key and lowercased type name.
 */
package com.almworks.structure.gantt.external.rest.data

import com.almworks.structure.gantt.api.leveling.LevelingResource
import java.util.Locale
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
class RestLevelingResource(val key: String, val type: String) {

    companion object {
        /**
         * Locale.US keeps lowercasing independent of the server's default locale, so a type named
         * TEAM becomes team.
         */
        fun fromModel(resource: LevelingResource): RestLevelingResource =
                RestLevelingResource(key = resource.key, type = resource.type.name.lowercase(Locale.US))
    }
}
