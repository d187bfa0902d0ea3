/*
 * Read-only backup shape of a slice's query, with optional type, text and filter values.
 */
package com.almworks.structure.gantt.backup.dto

interface SliceQueryDto {
  val type: Int
  val typeV2: Int?
  val query: String?
  /** Do not modify! */
  val issueTypes: List<String>?
  val structureType: Int?
}
