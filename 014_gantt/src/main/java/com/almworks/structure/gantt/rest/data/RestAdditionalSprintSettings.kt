/*
 * Adds optional board IDs and board names to the sprint settings it extends; either may be null.
 */
package com.almworks.structure.gantt.rest.data

import com.atlassian.annotations.PublicApi

@PublicApi
interface RestAdditionalSprintSettings : RestSprintsSettings {
    val boardIds : Collection<Long>?
    val boardNames : Collection<String>?
}
