/*
 * Common shape of leveling requests: a start day and resources.
 */
package com.almworks.structure.gantt.external.rest.data

sealed interface RestLevelingRequest {

    var startDay: String
    var resources: List<RestResource>
}
