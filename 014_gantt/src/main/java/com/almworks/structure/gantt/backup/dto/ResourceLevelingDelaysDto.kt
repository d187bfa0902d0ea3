package com.almworks.structure.gantt.backup.dto

/**
 * The map is never null; its values are Long.
 */
interface ResourceLevelingDelaysDto {
  /** Do not modify */
  val delays: Map<String, Long>
}
