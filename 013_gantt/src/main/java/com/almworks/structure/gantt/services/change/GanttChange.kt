/*
 * Common contract for undoable Gantt edits: a visitor applies one, inverse builds its undo, and
 * getDescription renders a localized message for a row.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.util.I18nHelper

interface GanttChange {
    fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange>?

    fun inverse(): GanttChange

    fun getDescription(i18nHelper: I18nHelper, rowDescriptionProvider: RowDescriptionProvider): String
}
