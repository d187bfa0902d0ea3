/*
 * Plain value holder for a board's name, id and sprint-support flag, kept apart from GreenHopper's
 * model class.
 */
package com.almworks.structure.commons.agile

data class RapidView(val name: String, val id: Long, val isSprintSupportEnabled: Boolean)
