/*
 * Backup record of one gantt's custom marker. It never reports itself as empty, and its debug text
 * shows the name, date and gantt.
 */
package com.almworks.structure.gantt.backup.dto

data class CustomMarkerEntityDto(
  val ganttId: Long,
  val date: Int,
  val name: String,
  val colorId: Int,
  val customColor: Int,
  val alwaysVisible: Boolean,
) : EntityDto {

  override fun isEmpty(): Boolean = false

  override fun toDebugString(): String = "custommarker#$name-${date}[ganttId=$ganttId]"
}
