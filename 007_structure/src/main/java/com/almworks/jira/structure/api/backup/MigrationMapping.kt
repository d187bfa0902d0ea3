package com.almworks.jira.structure.api.backup

import com.almworks.jira.structure.api.item.ItemIdentity

/**
 * How the ids of a migrated backup map to the ids created on this instance.
 */
interface MigrationMapping {
  /**
   * Structure ids from the backup, each mapped to the id created here.
   */
  val structureIds: Map<Long, Long>

  val itemIds: Map<ItemIdentity, ItemIdentity>
}
