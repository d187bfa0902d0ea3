/*
 * Fills gaps in a row-to-priority map. It makes a copy, groups the rows by their slice params from
 * the config, and gives every row with a null priority its group's default. The default is the
 * no-rank value when the configured priority attribute passes the rank check. Otherwise it is an
 * int priority read from the params.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.integers.LongList
import com.almworks.integers.LongObjMap
import com.almworks.integers.wrappers.LongObjHppcOpenHashMap
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.SliceParams
import com.atlassian.annotations.PublicApi

@PublicApi
class LevelingPriorityResolver(
    private val config: Config<*>,
    private val rankChecker: (AttributeSpec<*>) -> Boolean
) {
    /**
     * Copies the given priorities and replaces null ones with the default priority
     * taken from the [SliceParams] of the row.
     */
    fun resolveLevelingPriorities(priorities: LongObjMap<LevelingPriority?>): LongObjMap<LevelingPriority?> {
        // need a copy
        val result = LongObjHppcOpenHashMap.createForAdd<LevelingPriority?>(priorities.size())
        result.putAll(priorities)
        // Only rows from the input are looked up, and resolve skips absent keys, so the result
        // keeps the input's key set.
        for ((params, rows) in config.getParams(priorities.keySet())) {
            resolve(params, rows, result)
        }
        return result
    }

    private fun resolve(
        params: SliceParams,
        rows: LongList,
        result: LongObjHppcOpenHashMap<LevelingPriority?>
    ) {
        val default = getDefault(params)
        for (rowsIter in rows) {
            val id = rowsIter.value()
            // lget() reads the value found by the preceding containsKey()
            if (result.containsKey(id) && result.lget() == null) {
                result.lset(default)
            }
        }
    }

    private fun getDefault(params: SliceParams): LevelingPriority {
        val priorityAttr: AttributeSpec<*>? = params.getAttribute("levelingPrioritySpec")
        // A missing attribute, or one that fails the rank check, falls back to the int setting.
        if (priorityAttr != null && rankChecker(priorityAttr)) {
            return RankLevelingPriority.NO_RANK
        } else {
            val intValue: Int = params.getInt("levelingPriority")
            return IntLevelingPriority(intValue)
        }
    }
}
