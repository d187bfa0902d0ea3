/*
 * Bundles the per-bar inputs a change factory receives, identifying the bar by item identity, row
 * id and bar type.
 */
package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.SliceParams

class SandboxChangeContext(
    val config: Config<*>,
    val params: SliceParams,
    val attributeProvider: AttributeProvider,
    val itemId: ItemIdentity,
    val rowId: Long,
    val barType: BarType
)
