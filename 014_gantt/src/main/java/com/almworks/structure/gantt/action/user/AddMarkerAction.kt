/*
 * User action that adds a named, colored marker at an Int date, with fixed message keys.
 */
package com.almworks.structure.gantt.action.user

data class AddMarkerAction(
    val name: String,
    val date: Int,
    val colorId: Int,
) : SimpleDescriptionUserAction {
    override val descriptionKey: String
        get() = "s.gantt.change.marker.add"
    override val inverseDescriptionKey: String
        get() = "s.gantt.change.marker.add.reverted"

}
