/*
 * Serializes the result of a resource-leveling run as a REST body holding the applied effect
 * batch, its undo ids and the leveling info.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.rest.effect.RestEffectBatch
import com.almworks.structure.gantt.rest.data.RestResourceLevelingInfo
import javax.xml.bind.annotation.XmlRootElement
import org.codehaus.jackson.annotate.JsonProperty

@XmlRootElement
data class RestResourceLevelingResponse(
        @get:JsonProperty("successfulActions") val successfulActions: Int,
        @get:JsonProperty("effects") val effects: List<RestEffectBatch>,
        @get:JsonProperty("undoEffects") val undoEffects: LongArray,
        @get:JsonProperty("resourceLevelingInfo") val resourceLevelingInfo: RestResourceLevelingInfo) {

    companion object {
        /**
         * Wraps exactly one applied batch, so the success count is fixed at 1 and the undo array
         * holds only that batch's id. A null levelingInfo is passed unchanged to
         * RestResourceLevelingInfo.of.
         */
        @JvmStatic
        fun ofBatchAndLevelingInfo(effectBatch: AppliedEffectBatch, levelingInfo: LevelingInfoBean?): RestResourceLevelingResponse {
            val list = listOf(RestEffectBatch.fromAppliedBatch(effectBatch))
            val ls = longArrayOf(effectBatch.batchId)
            val info = RestResourceLevelingInfo.of(levelingInfo)
            return RestResourceLevelingResponse(1, list, ls, info)
        }
    }
}
