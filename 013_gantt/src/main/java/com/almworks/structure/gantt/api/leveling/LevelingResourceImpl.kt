/*
 * Immutable pair of a key and a type that implements LevelingResource; as a data class it compares
 * by both fields.
 */
package com.almworks.structure.gantt.api.leveling

data class LevelingResourceImpl(
  private val key: String,
  private val type: LevelingResourceType
): LevelingResource {
  override fun getKey(): String = key
  override fun getType(): LevelingResourceType = type
}
