/*
 * Copies GreenHopper boards into RapidView values and sorts them by name, ignoring case.
 */
package com.almworks.structure.commons.agile

object RapidViewConverter {
    fun convertAndSort(rapidViews: List<com.atlassian.greenhopper.model.rapid.RapidView>?): List<RapidView> {
        return rapidViews?.map { RapidView(it.name, it.id, it.isSprintSupportEnabled) }
                ?.sortedBy { it.name.lowercase() }
                ?: emptyList()
    }
}
