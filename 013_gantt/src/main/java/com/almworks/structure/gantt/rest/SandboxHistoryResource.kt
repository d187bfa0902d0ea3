/*
 * Serves a POST endpoint that returns one page of a sandbox's history log as REST items for the
 * history dialog. getData loads the sandbox and a page of persistent history items, then builds
 * one label lookup for the rows touched by bar or leveling-delay changes. The row keys and
 * summaries come from a single batch read against the sandbox's gantt forest instead of one read
 * per change. Each item then goes through convert, which formats its timestamp for the logged-in
 * user and renders its changes through the field formatters or the leveling toRest extension.
 */
package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.action.data.LevelingChangeType
import com.almworks.structure.gantt.action.data.ResourceLevelingDataChange
import com.almworks.structure.gantt.rest.data.sandbox.history.RestHistoryChange
import com.almworks.structure.gantt.util.getTextWithQuantity
import com.atlassian.jira.util.I18nHelper
import com.almworks.integers.LongArray
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.SharedAttributeSpecs
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.gantt.action.data.AttributeChange
import com.almworks.structure.gantt.action.data.BarAttributesAOChange
import com.almworks.structure.gantt.action.data.LevelingDelayAOChange
import com.almworks.structure.gantt.action.data.ResourceAttributeAOChange
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.calendar.WorkCalendarProvider
import com.almworks.structure.gantt.config.DoubleConverter
import com.almworks.structure.gantt.config.JiraGanttServiceProviderManager
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.toRestError
import com.almworks.structure.gantt.forest.GanttForestProviderImpl
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.rest.data.sandbox.history.ItemLabel
import com.almworks.structure.gantt.rest.data.sandbox.history.RestHistoryItem
import com.almworks.structure.gantt.rest.data.sandbox.history.RestHistoryResponse
import com.almworks.structure.gantt.rest.data.sandbox.history.RestResource
import com.almworks.structure.gantt.rest.data.sandbox.history.change.AOChange
import com.almworks.structure.gantt.rest.data.sandbox.history.change.ChangeFormatterContext
import com.almworks.structure.gantt.rest.data.sandbox.history.change.Field
import com.almworks.structure.gantt.sandbox.HistoryItem
import com.almworks.structure.gantt.sandbox.JiraTimezoneFormatter
import com.almworks.structure.gantt.sandbox.PersistentHistoryItem
import com.almworks.structure.gantt.sandbox.Sandbox
import com.almworks.structure.gantt.sandbox.SandboxHistoryManager
import com.almworks.structure.gantt.sandbox.SandboxManager
import com.almworks.structure.gantt.services.GanttDurationHelper
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.atlassian.jira.datetime.DateTimeFormatterFactory
import com.atlassian.jira.datetime.DateTimeStyle
import com.atlassian.jira.timezone.TimeZoneService
import com.atlassian.sal.api.user.UserManager
import java.time.Instant
import java.util.Date
import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Response

/**
 * Builds one localized leveling entry from a leveling store change. Each non-empty list among
 * remove, clear and update adds a count phrase, and a store that reports itself empty adds a fixed
 * phrase instead. For example, 2 removed and 3 updated rows give the discarded phrase and the
 * updated phrase joined by ", ". That text fills the single argument of the message chosen by the
 * change type.
 */
internal fun ResourceLevelingDataChange.Store.toRest(i18n: I18nHelper): RestHistoryChange {
    val i18nKeyPrefix = "s.gantt.sandbox.history.dialog.leveling"
    val contents = mutableListOf<String>().apply {
        if (remove.isNotEmpty()) {
            add(i18n.getTextWithQuantity(
                    "$i18nKeyPrefix.change-discarded",
                    remove.size
            ))
        }
        if (clear.isNotEmpty()) {
            add(i18n.getTextWithQuantity("$i18nKeyPrefix.change-cleared", clear.size))
        }
        if (update.isNotEmpty()) {
            add(i18n.getTextWithQuantity("$i18nKeyPrefix.change-updated", update.size))
        }
        if (isEmpty()) {
            add(i18n.getText("$i18nKeyPrefix.change-empty"))
        }
    }
    val contentsString = contents.joinToString(", ")
    // The when covers all three leveling change types with no else branch, so a new type fails
    // compilation here until it gets a key segment.
    val typeString = when (type) {
        LevelingChangeType.APPLY -> "applied"
        LevelingChangeType.CLEAR -> "cleared"
        LevelingChangeType.RESTORE -> "restored"
    }
    return RestHistoryChange.Leveling(i18n.getText(
            "$i18nKeyPrefix.+$typeString+",
            contentsString
    ))
}

/**
 * Most injected services are only handed on to ChangeFormatterContext for rendering values; the
 * sandbox, history, forest and attribute services drive the loading.
 */
@Path("/sandboxHistory")
@Produces("application/json")
@Consumes("application/json")
class SandboxHistoryResource @Inject constructor(
    private val pluginHelper: StructurePluginHelper,
    private val dateTimeFormatterFactory: DateTimeFormatterFactory,
    private val historyManager: SandboxHistoryManager,
    private val durationHelper: GanttDurationHelper,
    private val ganttDarkFeatures: GanttDarkFeatures,
    private val doubleConverter: DoubleConverter,
    private val rowManager: RowManager,
    private val forestService: ForestService,
    private val sandboxManager: SandboxManager,
    private val attributeService: StructureAttributeService,
    private val userManager: UserManager,
    private val workCalendarProvider: WorkCalendarProvider,
    private val serviceProviderManager: JiraGanttServiceProviderManager,
    private val jiraAgile: GreenHopperIntegration,
    private val resourceUtilityService: ResourceUtilityService,
    private val timeZoneService: TimeZoneService,
    licenseManager: GanttLicenseManager,
) : AbstractGanttResource(pluginHelper, licenseManager) {
    /**
     * The page size comes from a dark-feature setting, and the request's offset timestamp selects
     * where the page starts. The license check sits outside the try block, so anything it throws
     * is not handled by the GanttException catch.
     */
    @POST
    @Path("/{id}")
    fun getData(@PathParam("id") sandboxId: Long, req: SandboxHistoryRequest): Response {
        checkLicensed()
        return try {
            val sandbox = sandboxManager.load(sandboxId)
            val history = historyManager.getItems(
                sandboxId,
                ganttDarkFeatures.sandboxHistoryLogPageSize,
                req.offsetTimestamp
            )
            val issueKeyProvider = getIssueKeyProvider(sandbox, history)
            val items = history.map { convert(sandboxId, it, issueKeyProvider) }.toList()
            ok(RestHistoryResponse(items))
        } catch (e: GanttException) {
            errorObject(e.toRestError(), e.status)
        }
    }

    /**
     * Gathers row ids from the redo actions of the change items in the page, taking bar attribute
     * changes and leveling delay changes. It fetches their key and summary in one call against the
     * sandbox's main gantt forest. Merge, root and restore items contribute no rows. The returned
     * function reads only these prefetched values.
     */
    private fun getIssueKeyProvider(sandbox: Sandbox, history: List<PersistentHistoryItem>): (Long) -> ItemLabel {
        val ganttForestProvider = GanttForestProviderImpl(forestService, rowManager)
        val mainForest = ganttForestProvider.getGanttForest(sandbox.toIGantt())

        val items = history.map { it.item }.filterIsInstance<HistoryItem.Change>()
        val redoActions = items
            .flatMap { it.redoActions }
        val barActionIds = redoActions.filterIsInstance<BarAttributesAOChange<*>>()
            .map { it.rowId }
        val levelingDelayIds = redoActions.filterIsInstance<LevelingDelayAOChange>()
            .map { it.rowId }
        // The two id lists are concatenated as they are, so a row touched by several changes
        // appears more than once in the request.
        val rowIds = LongArray.create(barActionIds + levelingDelayIds)
        val attributeValues = attributeService.getAttributeValues(
            mainForest, rowIds, listOf(
                SharedAttributeSpecs.KEY,
                SharedAttributeSpecs.SUMMARY
            )
        )
        return SandboxHistoryResourceGetIssueKeyProviderClosure(attributeValues)
    }

    /**
     * Every variant carries the item id, the author, the display date-time and the raw
     * epoch-millisecond timestamp. Only change items add rendered changes, and only restore items
     * add a target date-time.
     */
    private fun convert(
        sandboxId: Long,
        persistentHistoryItem: PersistentHistoryItem,
        issueKeyProvider: (Long) -> ItemLabel
    ): RestHistoryItem {
        val item = persistentHistoryItem.item

        val user = RestResource.user(item.userKey, userManager)

        val i18n = pluginHelper.i18n
        val dateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser()
        val dateFormatter = dateTimeFormatter.withStyle(DateTimeStyle.RELATIVE_WITHOUT_TIME)
        val timeFormatter = dateTimeFormatter.withStyle(DateTimeStyle.TIME)
        val timestamp = persistentHistoryItem.timestamp
        val dateTime = Date.from(Instant.ofEpochMilli(persistentHistoryItem.timestamp))
        // The display text is the relative-date text, then ", ", then the time text, both taken
        // from the user's formatter.
        val formattedDateTime = "${dateFormatter.format(dateTime)}, ${timeFormatter.format(dateTime)}"
        // Wrapped in lazy so the complete-style formatter is created only if a field formatter in
        // the context asks for it.
        val tooltipDateTimeFormatter = lazy { dateTimeFormatter.withStyle(DateTimeStyle.COMPLETE) }

        val timeTrackingCalendarProvider =
            serviceProviderManager.getServiceProvider(sandboxId).resourceSettingsProvider
        val timezoneFormatter = JiraTimezoneFormatter(timeZoneService)
        val ctx = ChangeFormatterContext(
            tooltipDateTimeFormatter, durationHelper, i18n, userManager, doubleConverter,
            jiraAgile, resourceUtilityService, timezoneFormatter, workCalendarProvider, timeTrackingCalendarProvider
        )
        // Bar changes to the board id field are dropped before rendering, so they never appear in
        // the history list.
        val sprintBoardFilter: (AttributeChange) -> Boolean = SandboxHistoryResourceConvertSprintBoardFilterClosure

        return when (item) {
            is HistoryItem.Merge -> RestHistoryItem.Merge(
                persistentHistoryItem.id,
                user,
                formattedDateTime,
                timestamp
            )

            is HistoryItem.Root -> RestHistoryItem.Root(
                persistentHistoryItem.id,
                user,
                formattedDateTime,
                timestamp
            )

            is HistoryItem.Change -> {
                // Leveling delays and bar attributes are labeled by row through the prefetched
                // lookup. Resource attributes are labeled by their resource item id as text, and
                // leveling store changes use the extension above.
                val changes = item.redoActions.filter(sprintBoardFilter).map { change ->
                    when (change) {
                        is ResourceLevelingDataChange.Store -> change.toRest(i18n)
                        is LevelingDelayAOChange -> Field.LevelingDelay.toRest(ctx, issueKeyProvider(change.rowId), AOChange.of(change))
                        is ResourceAttributeAOChange<*> -> Field
                            .ofResource(change.fieldToUpdate.fieldName)
                            .toRest(ctx, change.resourceItemId.toString(), AOChange.of(change))
                        is BarAttributesAOChange<*> -> {
                            val itemCode = issueKeyProvider(change.rowId)
                            Field
                                .ofBar(change.fieldToUpdate.fieldName)
                                .toRest(ctx, itemCode, AOChange.of(change))
                        }

                        else -> throw IllegalArgumentException("Unsupported change: ${change.javaClass.simpleName}")
                    }
                }
                RestHistoryItem.Change(persistentHistoryItem.id, user, formattedDateTime, timestamp, changes)
            }

            is HistoryItem.Restore -> {
                // A restore item stores only the id of the item it went back to. That item is
                // loaded to show its timestamp as a UTC date-time id.
                val targetItem = historyManager.getItem(sandboxId, item.previousItemId)
                val targetDateTime = CalendarUtils.utcDateTimeId(targetItem.timestamp)
                RestHistoryItem.Restore(
                    persistentHistoryItem.id,
                    user,
                    formattedDateTime,
                    timestamp,
                    targetDateTime
                )
            }
        }
    }
}
