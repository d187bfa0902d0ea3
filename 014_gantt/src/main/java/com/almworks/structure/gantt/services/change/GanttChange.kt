/*
 * Contract shared by all Gantt changes: each one dispatches itself to a visitor method, produces
 * its inverse change, and renders a localized description for a row.
 */
package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

@PublicApi
sealed interface GanttChange {
    suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>): Result<GanttChange?>?
    fun inverse(): GanttChange
    fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider): String
}
