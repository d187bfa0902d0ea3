/*
 * User action that changes the marker with the given id; name, color and visibility are nullable,
 * and the date is required.
 */
package com.almworks.structure.gantt.action.user

data class ChangeMarkerAction(
    val id: Long,
    val name: String?,
    val date: Int,
    val colorId: Int?,
    val alwaysVisible: Boolean?,
) : SimpleDescriptionUserAction {
    override val descriptionKey: String
        get() = "s.gantt.change.marker.date"
    override val inverseDescriptionKey: String
        get() = "s.gantt.change.marker.date.reverted"

}
