/*
 * Builds the timezone definition strings the client needs for a set of zones. There is one string
 * per zone, in the zones' iteration order, and each comes from the given provider. The private
 * constructor makes `of` the only way to create the object.
 */
package com.almworks.structure.gantt.rest.data

import com.almworks.structure.gantt.timezone.TimezoneDefinitionProvider
import com.atlassian.annotations.PublicApi
import java.time.ZoneId
import javax.xml.bind.annotation.XmlAccessType
import javax.xml.bind.annotation.XmlAccessorType
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
@XmlAccessorType(XmlAccessType.FIELD)
@PublicApi
class RestTimezoneDefinitionsDto private constructor(
        override val definitions: Collection<String>
) : RestTimezoneDefinitions {

    companion object {

        // Definitions are built this many years beyond the requested year
        private const val ADDITIONAL_YEARS_IN_FUTURE = 50

        @JvmStatic
        fun of(supplier: TimezoneDefinitionProvider, zones: Collection<ZoneId>, upToYear: Int): RestTimezoneDefinitionsDto =
                RestTimezoneDefinitionsDto(zones.map { supplier.getTimezoneDefinition(it, upToYear + ADDITIONAL_YEARS_IN_FUTURE) }
        )
    }

}
