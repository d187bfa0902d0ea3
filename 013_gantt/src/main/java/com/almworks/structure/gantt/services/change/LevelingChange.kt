/*
 * Holds a leveling edit, either ids whose delays are cleared or ids mapped to delay values, and
 * routes itself to the visitor's leveling handler.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.storage.id.GanttId
import com.atlassian.jira.util.I18nHelper

class LevelingChange(val clearDelays: List<GanttId>? = null, val delays: Map<GanttId, Long>? = null) : GanttChange {
    companion object {
        /**
         * Each factory fills one of the two fields and leaves the other null.
         */
        fun delays(delays: Map<GanttId, Long>) = LevelingChange(delays = delays)
        fun clear(tasks: List<GanttId>) = LevelingChange(clearDelays = tasks)
    }

    override fun accept(visitor: GanttChangeVisitor<Result<GanttChange>?>): Result<GanttChange>? {
        return visitor.visitLevelingChange(this)
    }

    /**
     * Returning Nothing, it always throws, so a leveling change has no undo.
     */
    override fun inverse(): Nothing {
        throw NotImplementedError("Leveling change cannot be inverted.")
    }

    override fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String =
            "Graph leveling"
}
