package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestTimezoneDefinitions {
    /**
     * List of ICal4j timezone definitions
     */
    val definitions: Collection<String>
}
