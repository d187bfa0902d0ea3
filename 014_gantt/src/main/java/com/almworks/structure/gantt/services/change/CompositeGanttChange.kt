package com.almworks.structure.gantt.services.change

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.RowDescriptionProvider
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttFeatures
import com.atlassian.annotations.PublicApi
import java.time.ZoneId

/**
 * Container class to allow multiple [GanttChange]s to be applied in sequence.
 * This does not provide any atomicity guarantees.
 * So, when any of the changes fails, there is no general guarantee that all successful changes will be reverted.
 */
@PublicApi
class CompositeGanttChange(
    private val zoneId: ZoneId,
    private val ganttFeatures: GanttFeatures,
    private val changes: List<GanttChange>
) :
    GanttChange {
    override suspend fun accept(visitor: GanttChangeVisitor<Result<GanttChange>>) =
        ChainedApplier.apply(changes.map { ChangeChainElement(visitor, it) }).flatMap { combine(it) }

    /**
     * Returns success(null) when every result is null; otherwise builds a composite of the
     * per-change results.
     */
    private fun combine(results: List<GanttChange?>?): Result<GanttChange?> =
        results?.takeIf { x -> x.any { it != null } }
            ?.let {
                // Results are matched to changes by position, and a null result is replaced by
                // that change's inverse.
                val resultingChanges = changes.zip(it).map { (change, result) ->
                    result ?: change.inverse()
                }
                Result.success(CompositeGanttChange(zoneId, ganttFeatures, resultingChanges))
            } ?: Result.success(null)

    /**
     * Inverts each change and reverses the order, so the last change is undone first: [a, b]
     * becomes [b⁻¹, a⁻¹].
     */
    override fun inverse(): GanttChange = CompositeGanttChange(zoneId, ganttFeatures, changes.map { it.inverse() }.reversed())

    /**
     * Uses only the first change's text, or an empty string when there are no changes.
     */
    override fun getDescription(i18n: I18n, rowDescriptionProvider: RowDescriptionProvider) =
        changes.firstOrNull()?.getDescription(i18n, rowDescriptionProvider) ?: ""
}
