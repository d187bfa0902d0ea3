/*
 * Read-only backup shape of a slice, pairing its query with its name and settings.
 */
package com.almworks.structure.gantt.backup.dto

interface SliceParamsDto {
  val query: SliceQueryDto
  val name: String
  val enabled: Boolean
  /** Do not modify! */
  val params: Map<String, Any?>
}
