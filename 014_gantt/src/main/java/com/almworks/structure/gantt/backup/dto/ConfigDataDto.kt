package com.almworks.structure.gantt.backup.dto

/**
 * Every member is nullable; S fixes the slice element type.
 */
interface ConfigDataDto<S : SliceParamsDto> {
  val name: String?
  val description: String?

  /** Do not modify! */
  val params: Map<String, Any?>?
  /** Do not modify! */
  val slices: List<S>?
}
