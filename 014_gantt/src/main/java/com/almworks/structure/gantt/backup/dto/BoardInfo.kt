/*
 * Immutable board description holding id, name and projects as text.
 */
package com.almworks.structure.gantt.backup.dto

data class BoardInfo(
  val id: Long,
  val name: String,
  val projects: String
)
