package com.almworks.structure.gantt.api.leveling

/**
 * Public value type pairing a resource key with whether it is a user or a team.
 */
data class LevelingResourceImpl(
  override val key: String,
  override val type: LevelingResourceType
): LevelingResource
