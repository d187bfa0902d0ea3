/*
 * Builds the public Baseline value from an internal info record and its data DTO. The factory
 * turns the epoch-millisecond creation time into a time in the system zone and picks the type from
 * the DTO's subclass. It copies date-spec settings into a generic params map only for Jira-based
 * data. The data class itself just holds these fields and hands them out through the interface
 * getters.
 */
package com.almworks.structure.gantt.api.baseline

import com.almworks.structure.gantt.baseline.BaselineDataDto
import com.almworks.structure.gantt.baseline.BaselineInfo
import com.almworks.structure.gantt.baseline.JiraBasedBaselineDataDto
import com.almworks.structure.gantt.baseline.SnapshotBaselineDataDto
import com.almworks.structure.gantt.config.ZoneProvider
import java.time.Instant
import java.time.ZonedDateTime

data class BaselineImpl(
    private val id: Long,
    private val ganttId: Long,
    private val name: String,
    private val createdAt: ZonedDateTime,
    private val creator: String,
    private val type: BaselineType,
    private val params: Map<String, Any?>,
) : Baseline {
    override fun getId(): Long = id
    override fun getGanttId(): Long = ganttId
    override fun getName(): String = name
    override fun getCreatedAt(): ZonedDateTime = createdAt
    override fun getCreator(): String = creator
    override fun getType(): BaselineType = type
    override fun getParams(): Map<String, Any?> = params

    companion object {
        /**
         * Both when expressions have no else branch, so they compile only because they cover every
         * subtype of BaselineDataDto; adding a new data kind breaks this until a branch is added.
         * For example, a createdAt of 0 with a UTC system zone becomes 1970-01-01T00:00Z.
         */
        fun of(baselineInfo: BaselineInfo, data: BaselineDataDto, zoneProvider: ZoneProvider): Baseline {
            return BaselineImpl(
                id = baselineInfo.id,
                ganttId = baselineInfo.ganttId,
                name = baselineInfo.name,
                createdAt = Instant.ofEpochMilli(baselineInfo.createdAt).atZone(zoneProvider.systemZone),
                creator = baselineInfo.creator,
                type = when (data) {
                    is SnapshotBaselineDataDto -> BaselineType.GANTT
                    is JiraBasedBaselineDataDto -> BaselineType.JIRA_BASED
                },
                params = when (data) {
                    is SnapshotBaselineDataDto -> emptyMap()
                    is JiraBasedBaselineDataDto -> createJiraBasedParams(data)
                },
            )
        }

        /**
         * These keys match the ones read by convertBaselineParams in the adapter, so the params of
         * a Jira-based baseline can be passed back to createBaseline unchanged. Either spec may be
         * null.
         */
        private fun createJiraBasedParams(data: JiraBasedBaselineDataDto) = mapOf(
            "startDateSpec" to data.startDateSpec,
            "finishDateSpec" to data.finishDateSpec,
            "singleStartAsMilestone" to data.singleStartAsMilestone,
            "singleFinishAsMilestone" to data.singleFinishAsMilestone,
        )
    }
}
