package com.almworks.structure.gantt.sandbox.effector

import com.almworks.jira.structure.api.effect.StoredEffect
import com.almworks.structure.gantt.util.TypeUtils

//region Effect parameters
/**
 * Leveling delay stored in the effect parameters
 */
private fun StoredEffect.levelingDelay() = TypeUtils.getLongParameter(parameters, "levelingDelay")

/**
 * Leveling delays stored in a batch effect, keyed by item id
 */
private fun StoredEffect.batchUpdate() : Map<String, LevelingUpdate>? {

    val effectParameters = this.parameters["levelingDelays"]

    if (effectParameters is Map<*, *>){

        // Non-string keys make the whole effect invalid rather than being skipped.
        return effectParameters.mapKeys { key ->
            if (key.key is String) {
                key.key as String
            } else {
                throw SandboxMergeException("s.gantt.sandbox.effector.provider.error.wrong-value", key.key, "Leveling Delay")
            }
        }.mapValues { value  ->
            val list = value.value

            // Element 0 must be a non-null String gantt item id; a list of size 1 means no old
            // delay was stored.
            if (list is List<*> && list[0] != null && list[0] is String){
                if (list.size == 1) {
                    LevelingUpdate(list[0] as String)
                } else {
                    // Any elements after index 1 are ignored.
                    LevelingUpdate(list[0] as String, TypeUtils.asLong(list[1]))
                }
            } else {
                throw SandboxMergeException("s.gantt.sandbox.effector.provider.error.wrong-value", list, "Leveling Delay")
            }
        }
    }
    else {
        // A missing or non-map "levelingDelays" parameter gives null instead of an exception.
        return null
    }
}
//endregion
