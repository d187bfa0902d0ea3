package com.almworks.jira.structure.jcma

import com.almworks.integers.LongList

/**
 * A configuration entity to control data backup during cloud migration.
 */
data class MigrationConfiguration(
    val id: Int?,
    val name: String,
    val status: MigrationStatus,
    val structureIds: LongList,
    val extensionKeys: Set<String>,
    val runAt: Long?,
    val editedAt: Long,
    val editedBy: String
) {
}
