/*
 * Extension point that maps a link type id and direction to a LinkName, or to null.
 */
package com.almworks.structure.gantt.config

import com.atlassian.annotations.PublicSpi

@PublicSpi
interface LinkNameProvider {
    fun getLinkName(linkTypeId: String, direction: String): LinkName?
}
