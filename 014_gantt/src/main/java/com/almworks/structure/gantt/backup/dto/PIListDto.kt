/*
 * Carries id, name and increments text; isEmpty always returns false, and debug output omits
 * increments.
 */
package com.almworks.structure.gantt.backup.dto

data class PIListDto(
  val id: Long,
  val name: String,
  val increments: String
): EntityDto {
  override fun isEmpty(): Boolean {
    return false
  }

  override fun toDebugString(): String {
    return "piList#$id[name=$name]"
  }
}
