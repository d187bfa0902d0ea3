/*
 * Holds the structure id and item identity maps exposed by MigrationMapping, exactly as passed in.
 */
package com.almworks.jira.structure.backup

import com.almworks.jira.structure.api.backup.MigrationMapping
import com.almworks.jira.structure.api.item.ItemIdentity

class MigrationMappingImpl(override val structureIds: Map<Long, Long>, override val itemIds: Map<ItemIdentity, ItemIdentity>) : MigrationMapping
