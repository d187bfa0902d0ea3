/*
 * Builds attribute changes that apply or clear resource leveling for a list of resources, with an
 * optional start date.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.leveling.LevelingOptions

interface ResourceLevelingChangeFactory {
    suspend fun apply(resources: List<ItemIdentity>, options: LevelingOptions, startDate: Int?): AttributeChange
    suspend fun clear(resources: List<ItemIdentity>, startDate: Int?): AttributeChange
}
