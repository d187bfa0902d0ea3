/*
 * Describes a leveling update in one of two forms: a list of tasks whose delays are cleared, or a
 * map of delays for each task. Each companion factory fills one form and leaves the other null.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.leveling.LevelingDelays
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.storage.id.GanttId
import com.atlassian.annotations.PublicApi

import kotlin.NotImplementedError

@PublicApi
data class LevelingChange(
        val clearDelays: List<GanttId>? = null,
        val delays: Map<GanttId, Long?>? = null
) : GanttChange {

    override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>? {
        return visitor.visitLevelingChange(this)
    }
    /**
     * Calling inverse always throws, so a leveling change has no counterpart that undoes it.
     */
    override fun inverse(): Nothing = throw NotImplementedError("Leveling change cannot be inverted.")
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String {
        // The text is fixed English and ignores both arguments, so it is neither localized nor
        // tied to a row.
        return "Graph leveling"
    }

    companion object {
        fun delays(delays: LevelingDelays): LevelingChange {
            return LevelingChange(delays = delays.toMap())
        }

        fun clear(tasks: List<GanttId>): LevelingChange {
            return LevelingChange(clearDelays = tasks)
        }
    }
}
