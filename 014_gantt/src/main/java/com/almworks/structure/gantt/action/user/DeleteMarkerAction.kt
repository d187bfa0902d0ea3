/*
 * User action that deletes the marker by id, with fixed message keys for the deletion and its
 * revert.
 */
package com.almworks.structure.gantt.action.user

data class DeleteMarkerAction(
    val id: Long
) : SimpleDescriptionUserAction {
    override val descriptionKey: String
        get() = "s.gantt.change.marker.delete"
    override val inverseDescriptionKey: String
        get() = "s.gantt.change.marker.delete.reverted"

}
