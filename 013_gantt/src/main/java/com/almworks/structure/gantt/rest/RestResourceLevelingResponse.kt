/*
 * Builds the JSON/XML reply to resource leveling from one applied effect batch plus leveling info.
 * The factory wraps the batch as the only effects entry and puts its batch id as the sole
 * undoEffects value. It always reports one successful action.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.rest.effect.RestEffectBatch
import com.almworks.structure.gantt.leveling.LevelingInfoBean
import com.almworks.structure.gantt.rest.data.RestResourceLevelingInfo
import org.codehaus.jackson.annotate.JsonProperty
import javax.xml.bind.annotation.XmlRootElement

@XmlRootElement
data class RestResourceLevelingResponse(
    @get:JsonProperty("successfulActions")
    val successfulActions: Int,
    @get:JsonProperty("effects")
    val effects: List<RestEffectBatch>,
    @get:JsonProperty("undoEffects")
    val undoEffects: LongArray,
    @get:JsonProperty("resourceLevelingInfo")
    val resourceLevelingInfo: RestResourceLevelingInfo,
) {
    companion object {
        @JvmStatic
        fun ofBatchAndLevelingInfo(effectBatch: AppliedEffectBatch, levelingInfo: LevelingInfoBean?): RestResourceLevelingResponse {
            // The possibly null leveling info goes to RestResourceLevelingInfo.of unchanged, and
            // of produces the response's info object.
            return RestResourceLevelingResponse(1,
                listOf(RestEffectBatch.fromAppliedBatch(effectBatch)),
                longArrayOf(effectBatch.batchId),
                RestResourceLevelingInfo.of(levelingInfo))
        }
    }
}
