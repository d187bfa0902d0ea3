/*
 * Assembles the export payload for a Gantt chart. getExportData resolves the gantt, optionally
 * inside a sandbox, then serializes the chart config, forest, row mapping, attribute values,
 * baseline data and font data, and can also embed Base64 font files and time options. Forests come
 * from ForestService through getForest and are trimmed by filterByDepth before use. Font handling
 * runs through a CachingFontLoader wrapped by FontResolverProviderImpl. The resolver is passed
 * into the rendering-string DTO, and usedFonts is read only after that call. clearCaches, which
 * comes from CachingComponent, drops the cached fonts.
 */
package com.almworks.structure.gantt.export

import com.almworks.jira.structure.api.forest.raw.Forest
import com.almworks.jira.structure.api.util.La
import com.almworks.integers.LongList
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.RowValues
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.cache.access.ForestAccessCache
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.forest.ForestSpec
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.item.ItemTypeRegistry
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.rest.RestAttributeSpec
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.jira.structure.api.row.RowMapper
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.shared.util.seq
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.commons.rest.ItemSerializer
import com.almworks.structure.commons.util.CommonUtil
import com.almworks.structure.compat.webresource.UrlModeBridge
import com.almworks.structure.compat.webresource.WebResourceUrlProviderBridge
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.TimestampRange
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs
import com.almworks.structure.gantt.attributes.GanttRef
import com.almworks.structure.gantt.attributes.withGanttRef
import com.almworks.structure.gantt.baseline.BaselineBarDto
import com.almworks.structure.gantt.baseline.BaselineManagerInternal
import com.almworks.structure.gantt.baseline.JiraBasedBaselineDataDto
import com.almworks.structure.gantt.baseline.SnapshotBaselineDataDto
import com.almworks.structure.gantt.baseline.SnapshotTimestampRange
import com.almworks.structure.gantt.baseline.merge
import com.almworks.structure.gantt.calendar.WorkCalendarManager
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.config.GanttConfigDefaults
import com.almworks.structure.gantt.config.GanttServiceProviderManager
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.forest.ForestAdaptorImpl
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.getExistingGanttId
import com.almworks.structure.gantt.leveling.ResourceLevelingManagerInternal
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.log.logger
import com.almworks.structure.gantt.rest.ConfigValidationContextFactory
import com.almworks.structure.gantt.rest.data.ExportAttributeValuesDto
import com.almworks.structure.gantt.rest.data.RestExportChartDto
import com.almworks.structure.gantt.rest.data.RestExportDataDto
import com.almworks.structure.gantt.rest.data.RestFontFileDataDto
import com.almworks.structure.gantt.rest.data.RestFontRenderingDataDto
import com.almworks.structure.gantt.rest.data.RestGanttChartDto
import com.almworks.structure.gantt.rest.data.RestGanttFeatures
import com.almworks.structure.gantt.rest.data.RestTimeOptionsDto
import com.almworks.structure.gantt.rest.data.baseline.RestBaselineDataDto
import com.almworks.structure.gantt.rest.data.baseline.RestJiraBasedBaselineDataDto
import com.almworks.structure.gantt.rest.data.baseline.RestSnapshotBaselineDataDto
import com.almworks.structure.gantt.rest.data.safe.RestPIList
import com.almworks.structure.gantt.safe.SafeConfigHelper
import com.almworks.structure.gantt.sandbox.SandboxManager
import com.almworks.structure.gantt.services.GanttService
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.VersionedGanttChartUpdate
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.storage.index.ForestIndexSupplier
import com.almworks.structure.gantt.timeline.CustomMarkerManager
import com.almworks.structure.gantt.timezone.TimezoneDefinitionProvider
import com.almworks.structure.gantt.util.GanttAttributeUtils
import com.almworks.structure.gantt.util.asLong
import com.atlassian.fugue.Either
import com.atlassian.jira.datetime.DateTimeFormatterFactory
import com.atlassian.jira.datetime.DateTimeStyle
import com.atlassian.jira.issue.customfields.converters.DoubleConverter
import com.atlassian.jira.issue.link.IssueLinkTypeManager
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.plugin.PluginAccessor
import org.apache.commons.io.IOUtils
import java.io.IOException
import java.io.InputStream
import java.time.ZoneId
import java.time.format.TextStyle
import java.time.temporal.ChronoField
import java.util.Base64
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

private const val STRUCTURE_FONTS_FOLDER_PATH = "css/structure/fonts/"

private const val RESOURCES_URL = "/download/resources/"

/**
 * Keeps only rows whose depth is below maxDepth; zero or a negative value means no limit and
 * returns this same forest. Example: with maxDepth 2, rows at depth 0 and 1 stay and all deeper
 * rows are dropped.
 */
fun Forest.filterByDepth(maxDepth: Int): Forest = if (maxDepth <= 0) {
    this
} else {
    filter(object : La<Long, Boolean>() {
        override fun la(id: Long): Boolean {
            // indexOf turns the row id into its position so that getDepth can be read, once for
            // each row tested.
            return getDepth(indexOf(id)) < maxDepth
        }
    })
}

/**
 * Built with all its collaborators injected; the font loader and resolver provider are created
 * here and belong to this instance.
 */
class ExportDataProviderImpl(
        internal val ganttService: GanttService,
        private val zoneProvider: CurrentUserZoneProvider,
        private val timezoneDefinitionProvider: TimezoneDefinitionProvider,
        private val itemTypeRegistry: ItemTypeRegistry,
        private val rowManager: RowManager,
        private val structureManager: StructureManager,
        private val forestAccessCache: ForestAccessCache,
        private val issueLinkTypeManager: IssueLinkTypeManager,
        private val configValidationContextFactory: ConfigValidationContextFactory,
        private val ganttConfigDefaults: GanttConfigDefaults,
        private val workCalendarManager: WorkCalendarManager,
        private val resourceLevelingManager: ResourceLevelingManagerInternal,
        private val doubleConverter: DoubleConverter,
        private val baselineManager: BaselineManagerInternal,
        private val serviceProviderManager: GanttServiceProviderManager<*, Gantt, *>,
        private val helper: StructurePluginHelper,
        private val licenseManager: GanttLicenseManager,
        private val forestService: ForestService,
        private val attributeService: StructureAttributeService,
        private val pluginAccessor: PluginAccessor,
        private val webResourceUrlProvider: WebResourceUrlProviderBridge,
        private val ganttManager: GanttManager,
        private val sandboxManager: SandboxManager,
        private val i18nProvider: I18nProvider,
        private val ganttDarkFeatures: GanttDarkFeatures,
        private val formatterFactory: DateTimeFormatterFactory,
        syncToolsFactory: SyncToolsFactory,
        private val customMarkerManager: CustomMarkerManager,
        private val safeConfigHelper: SafeConfigHelper,
) : ExportDataProvider, CachingComponent {

    private val logger by logger()

    // This instance owns the font cache; clearCaches below invalidates it.
    private val cachingFontLoader = CachingFontLoader(syncToolsFactory)
    // Wraps the cached loader; getExportData asks it for a resolver and later for the file data of
    // the fonts that resolver used.
    private val fontResolverProvider = FontResolverProviderImpl(cachingFontLoader)

    @Throws(StructureException::class, GanttException::class)
    override suspend fun getExportData(structureId: Long, exportForestSpec: ForestSpec, params: ExportParams): Result<RestExportDataDto> {
        // A sandbox id that fails to load is dropped rather than failing the export, so the gantt
        // lookup proceeds with a null sandbox id.
        val sandboxId = params.sandboxId?.takeIf { it.isValidSandbox() }
        // Resolves the gantt id first, then the closure loads that gantt's chart update; a failure
        // in either step yields an invalid Result.
        val chartUpdateResult = ganttManager.getExistingGanttId(structureId, sandboxId, i18nProvider.forCurrentUser())
                .flatMap(ExportDataProviderImplGetExportDataChartUpdateResultClosure(this))
        if (!chartUpdateResult.isValid) {
            // The invalid result carries no payload, so this unchecked cast only changes its type
            // parameter.
            return chartUpdateResult as Result<RestExportDataDto>
        }
        val chartUpdate = chartUpdateResult.result!!
        // The rest of the export reads bars, versions, range and resource settings from a full
        // update; any other update kind throws ClassCastException here.
        val fullUpdate = chartUpdate.update as VersionedGanttChartUpdate.FullUpdate
        val result = RestExportDataDto()

        // export gantt chart
        val customMarkers = customMarkerManager.list(chartUpdate.gantt.mainGanttId)
        // Builds the chart DTO with the current user's time zone and a fresh validation context.
        val safeConfig = RestGanttChartDto.of(
                chartUpdate,
                timezoneDefinitionProvider,
                issueLinkTypeManager,
                configValidationContextFactory.newValidationContext(),
                helper,
                ganttConfigDefaults,
                workCalendarManager,
                resourceLevelingManager,
                sandboxManager,
                doubleConverter,
                zoneProvider.getCurrentUserZone(),
                structureId,
                emptyList(), emptyList(),
                licenseManager,
                false,
                customMarkers,
                safeConfigHelper
        )
        result.ganttData = RestExportChartDto.fromGanttChart(safeConfig)

        // export forest
        val exportForest = getForest(exportForestSpec).filterByDepth(params.maxDepth)

        // The optional hard-filtered forest is trimmed to the same depth as the export forest.
        val hardFilteredForest = params.hardFilteredForestSpec?.let { getForest(it).filterByDepth(params.maxDepth) }
        val dimmedForest =  hardFilteredForest?.let { ForestAdaptorImpl(it) }

        // With no hard filter spec, dimmedForestRows receives null for the dimmed forest.
        result.dimmedRows = dimmedForestRows(dimmedForest, ForestAdaptorImpl(exportForest))
        // export mapping
        val nonTransformedForest = getForest(ForestSpec.structure(structureId))
        val mapper = rowManager.createMapper(nonTransformedForest)
        // All rows of the trimmed export forest, including rows the current user cannot see.
        val rows = exportForest.rows

        // Only visible rows get attribute values loaded, but rows itself stays complete, so the
        // forest, mapping and attribute lists all line up with it.
        val invisibleRows = forestAccessCache.getInvisibleRows(rows, StructureAuth.getUser())
        val visibleRows = GanttUtils.getVisibleRows(rows, invisibleRows)

        // One mapped id per row, in forest order.
        val mappedRows = getMapping(mapper, rows)
        result.mappedRows = mappedRows

        val itemSerializer = ItemSerializer(itemTypeRegistry, rowManager)
        result.forest = itemSerializer.serializeItemForest(exportForest)

        // export font params
        val fontResolver = fontResolverProvider.getFontResolver()

        // The required specs always come first; baseline start and finish specs and the bar type
        // spec are appended only when a baseline applies.
        val specsToLoad = REQUIRED_SPECS + params.additionalSpecs()
        val attributeValues = attributeService.getAttributeValues(
            exportForestSpec,
            visibleRows,
            specsToLoad
        )
        // Produces one values list per spec, each aligned with rows, invisible rows included.
        val attributes = getAttributeResponse(rows, attributeValues, specsToLoad)

        // The lookup requires VIEW permission on the structure.
        val structure = structureManager.getStructure(structureId, PermissionLevel.VIEW)
        val structureName = structure.name

        result.attributes = attributes
        // Called after serializeItemForest so that the item types met while serializing are
        // included.
        result.itemTypes = itemSerializer.flushItemTypes()
        result.structureName = structureName

        // Baseline problems are logged inside getBaselineData and give null instead of failing the
        // export.
        result.baselineData = getBaselineData(
                params.baselineId,
                chartUpdate.gantt,
                exportForest,
                fullUpdate,
                attributeValues,
                rows
        )

        // Resource ids mapped to display names, used to render assignment text.
        val resources = fullUpdate.resourceSettings.mapValues { it.value.name }

        // Rows without a bar are skipped; each remaining bar's row id maps to its assignment text.
        val barAssignments = fullUpdate.bars.values().mapNotNull { it.barOrNull }.associate { bar -> bar.rowId to getBarAssignmentString(bar.resourceAssignment, resources) }
        val summaryStrings = summaryAttributeValues(attributes)
        // Invisible rows and the row mapping are passed along with the assignment strings to
        // select which assignments feed the rendering strings.
        val visibleAssignments = getVisibleAssignments(rows, invisibleRows, mappedRows, barAssignments)

        val fixVersionStrings = getTimelineStrings(fullUpdate.versions, TimelineMarkerFormatHelper.FixVersionHelper)
        val customMarkerStrings = getTimelineStrings(customMarkers, TimelineMarkerFormatHelper.CustomMarkerHelper)

        // Full weekday and month names in the helper's locale, so that fonts covering the timeline
        // labels get resolved.
        val timelineString = createTimelineString(helper.locale)

        // Program increment names from both lists and boards; either may be null when the chart
        // carries no such data.
        val safePiStrings = getSafePiStrings(result.ganttData?.gantt?.piLists, result.ganttData?.gantt?.piBoards)
        // The font resolver is passed into this builder, and usedFonts is read only afterwards, so
        // the fonts needed for these strings are known by then.
        val fontRenderingData =
                RestFontRenderingDataDto.of(
                        summaries = summaryStrings,
                        assignments = visibleAssignments,
                        structureName = structureName,
                        fixVersion = fixVersionStrings,
                        customMarkers = customMarkerStrings,
                        timelineString = timelineString,
                        safePi =  safePiStrings,
                        fontResolver = fontResolver
                )
        val fonts = fontResolver.usedFonts()
        // Turns each used font into the file data sent to the client.
        val fontData: List<FontFileData> = fontResolverProvider.getFontData(fonts)

        result.fonts = fontData.map { RestFontFileDataDto.of(it) }
        result.fontRenderingData = fontRenderingData
        // Relative URL prefix from which the client loads the font files.
        result.fontUrlPrefix = resourceUrlPrefix

        // Fonts from the structure plugin are loaded first and gantt fonts second, into one map
        // keyed by hash; a later font with the same hash replaces the earlier one.
        if (params.embedFonts) {
            val fontsContent = HashMap<String, String?>()
            loadStructureFonts(fontsContent)
            loadGanttFonts(fontsContent)
            result.fontsBase64Content = fontsContent
        }

        val timeTrackingConfiguration = helper.timeTrackingConfiguration
        val timeOptions = RestTimeOptionsDto.get(timeTrackingConfiguration)
        // The time options are attached only when embedTimeOptions is set.
        if (params.embedTimeOptions) {
            result.timeOptions = timeOptions
        }

        result.ganttFeatures = RestGanttFeatures.create(ganttDarkFeatures)
        return Result.success(result)
    }

    // Left empty: nothing here is cached per user.
    @Deprecated("use clearUserCaches(string)")
    override fun clearUserCaches(user: ApplicationUser) {}

    // Drops all cached fonts so that the next export reloads them from resources.
    override fun clearCaches() {
        cachingFontLoader.clearCaches()
    }

    // A null argument is treated as empty; list increment names come before board increment names,
    // and duplicates are kept.
    private fun getSafePiStrings(safePiLists: List<RestPIList>?, safePiBoards: List<RestPIList>?): List<String> {
        val strings = mutableListOf<String>()
        safePiLists?.forEach { list -> strings.addAll(list.increments.map { it.name }) }
        safePiBoards?.forEach { board -> strings.addAll(board.increments.map { it.name }) }
        return strings
    }

    // A gantt baseline id takes precedence, and createBaselineSpecs runs only when it is null.
    // BAR_TYPE_NUMBER_SPEC is added only alongside a non-empty set of baseline specs.
    private fun ExportParams.additionalSpecs(): List<AttributeSpec<*>> {
        val additionalAttributeSpecs = ganttBaselineId?.let {createGanttBaselineSpecs(it) } ?: createBaselineSpecs()
        return if (additionalAttributeSpecs.isEmpty()) {
            emptyList()
        } else {
            additionalAttributeSpecs + GanttAttributeSpecs.BAR_TYPE_NUMBER_SPEC
        }
    }

    private fun createGanttBaselineSpecs(ganttBaselineId: Long): List<AttributeSpec<*>> {
        // Binds the start and finish specs to the referenced gantt, so their values come from that
        // gantt rather than from the exported one.
        val ref = GanttRef(ganttBaselineId, null)
        val specs = listOf(
            GanttAttributeSpecs.START_TIME_SPEC.withGanttRef(ref),
            GanttAttributeSpecs.FINISH_TIME_SPEC.withGanttRef(ref),
        )
        return specs
    }

    private fun ExportParams.createBaselineSpecs(): List<AttributeSpec<*>> {
        // Returns empty when no baseline id is given, when the baseline cannot be loaded, when its
        // specs do not parse, or when its data is not Jira-based.
        if (baselineId != null) {
            try {
                // Called only to check that the baseline exists; a GanttException causes the
                // baseline to be ignored.
                baselineManager.get(baselineId)
            } catch (e: GanttException) {
                logger.error("Export error: {}, ignored", e.message)
                return emptyList()
            }
            val baselineData = baselineManager.getData(baselineId)
            if (baselineData is JiraBasedBaselineDataDto) {
                // Both specs must parse; if either is missing, the export carries no baseline
                // attributes.
                val startSpec = GanttAttributeUtils.parseAttributeSpec(baselineData.startDateSpec)
                val finishSpec = GanttAttributeUtils.parseAttributeSpec(baselineData.finishDateSpec)
                if (startSpec != null && finishSpec != null) {
                    return listOf(startSpec, finishSpec)
                } else {
                    logger.error("Baseline export error: there is no specification for the start or finish field.")
                    return emptyList()
                }
            }
        }
        return emptyList()
    }

    // Loads the sandbox only to validate it; any GanttException makes the id count as invalid.
    private fun Long.isValidSandbox(): Boolean {
        try {
            sandboxManager.load(this)
        } catch (e: GanttException) {
            logger.warn("Invalid sandbox ignored: {}", e.message)
            return false
        }
        return true
    }

    private fun getBaselineData(
        baselineId: Long?,
        gantt: Gantt,
        exportForest: Forest,
        fullUpdate: VersionedGanttChartUpdate.FullUpdate,
        attributes: RowValues,
        rows: LongList
    ): RestBaselineDataDto? {
        // With no baseline requested, there is no baseline data.
        baselineId ?: return null
        return try {
            val baselineInfo = baselineManager.get(baselineId)
            val baselineData = baselineManager.getData(baselineId)
            return when (baselineData) {
                is SnapshotBaselineDataDto -> {
                    // Snapshot bars are merged with the current chart bars, using the export
                    // forest to look up rows.
                    val serviceProvider = serviceProviderManager.getServiceProvider(gantt)
                    // Either.left picks the forest form of the index supplier input.
                    val forestSupplier = ForestIndexSupplier(Either.left(exportForest))
                    val bars = fullUpdate.bars.values().mapNotNull { it.barOrNull }

                    // Each merged bar is converted to its DTO form; the keys are kept as merge
                    // returns them.
                    val mergedData = SnapshotBaselineDataDto.fromDto(baselineData).merge(
                            visibleBars = bars,
                            itemIdResolver = serviceProvider.itemIdResolver,
                            forestIndexSupplier = forestSupplier,
                    ).mapValues { BaselineBarDto.toDto(it.value) }

                    RestSnapshotBaselineDataDto.of(
                        baseline = baselineInfo,
                        mergedBars = mergedData,
                        data = baselineData,
                    )
                }

                is JiraBasedBaselineDataDto -> {
                    val range = fullUpdate.range
                    // Widens the chart range to cover the baseline dates, so the exported timeline
                    // has room for the baseline bars.
                    val timestampRange = getBaselineRange(baselineData, range, rows, attributes)
                    RestJiraBasedBaselineDataDto.of(
                        baseline = baselineInfo,
                        data = baselineData,
                        zoneId = zoneProvider.getCurrentUserZone(),
                        timestampRange = timestampRange
                    )
                }
            }
        } catch (e: GanttException) {
            // Any GanttException, including a missing baseline, only drops the baseline data and
            // is logged.
            logger.error("Export error: {}, ignored", e.message)
            null
        }
    }

    // Starts from the chart range and widens it with each row's baseline dates. A row with both
    // dates widens by both. A row with only a start counts only when single starts are milestones,
    // and a row with only a finish counts only when single finishes are milestones. Example: chart
    // 100..200 plus a row with start 50 and finish 250 gives 50..250; adding a row with only start
    // 300, with singleStartAsMilestone set, raises the finish to 300.
    private fun getBaselineRange(
        baselineData: JiraBasedBaselineDataDto,
        chartRange: TimestampRange,
        rows: LongList,
        attributes: RowValues
    ): TimestampRange {
        val startSpec = GanttAttributeUtils.parseAttributeSpec(baselineData.startDateSpec)
        val finishSpec = GanttAttributeUtils.parseAttributeSpec(baselineData.finishDateSpec)
        var minTime = chartRange.start
        var maxTime = chartRange.finish
        val singleStartIsFinish = baselineData.singleStartAsMilestone
        val singleFinishIsStart = baselineData.singleFinishAsMilestone
        rows.toNativeArray().forEach {
            // asLong turns the attribute value into a Long; a null result means that date is
            // treated as absent for this row.
            val start = attributes.get(it, startSpec).asLong()
            val finish = attributes.get(it, finishSpec).asLong()
            if (start != null && finish != null) {
                minTime = min(minTime, start)
                maxTime = max(maxTime, finish)
            } else if (start != null && singleStartIsFinish) {
                minTime = min(minTime, start)
                maxTime = max(maxTime, start)
            } else if (finish != null && singleFinishIsStart) {
                minTime = min(minTime, finish)
                maxTime = max(maxTime, finish)
            }
        }
        val range = SnapshotTimestampRange(minTime, maxTime)
        return TimestampRange(range.start, range.finish)
    }

    @Throws(StructureException::class)
    private fun getForest(exportForestSpec: ForestSpec): Forest {
        val exportForestSource = forestService.getForestSource(exportForestSpec)
        return exportForestSource.latest.forest
    }

    // For each spec, builds a list with one entry per row in rows order, so the client can index
    // values by row position.
    private fun getAttributeResponse(rows: LongList, attributeValuesMap: RowValues, specs: List<AttributeSpec<*>>): List<ExportAttributeValuesDto> {
        return specs.map { spec ->
            val attributeValues = rows.seq().map(ExportDataProviderImplGetAttributeResponseAttributeValuesClosure1x1(attributeValuesMap, spec)).toList()
            ExportAttributeValuesDto(RestAttributeSpec.toRest(spec), attributeValues)
        }
    }

    private fun loadStructureFonts(fontsContent: MutableMap<String, String?>) {

        // If the plugin lookup throws IllegalArgumentException, the error is logged and no
        // structure fonts are embedded.
        val structureClassLoader = try {
            pluginAccessor.getPlugin("com.almworks.jira.structure").classLoader
        } catch (e: IllegalArgumentException) {
            logger.error("Failed to access structure plugin data", e)
            return
        }
        loadBase64Fonts(structureClassLoader, "css/structure/fonts/", REQUIRED_STRUCTURE_FONTS, fontsContent)
    }

    private fun loadGanttFonts(fontsContent: MutableMap<String, String?>) {
        // The gantt fonts are read through this plugin's own class loader.
        val ganttClassLoader = javaClass.classLoader
        loadBase64Fonts(ganttClassLoader, "css/fonts/", REQUIRED_GANTT_FONTS, fontsContent)
    }

    // Recomputed on every access from the current plugin version.
    private val resourceUrlPrefix: String
        get() = webResourceUrlProvider.getStaticResourcePrefix(
                CommonUtil.getPluginVersion("com.almworks.structure.gantt"),
                UrlModeBridge.RELATIVE
        ) + "/download/resources/"

    // Keys are the font hashes from requiredFonts; a read error for one font is logged and the
    // remaining fonts still load.
    private fun loadBase64Fonts(classLoader: ClassLoader, basePath: String, requiredFonts: Map<String, String>, fontsContent: MutableMap<String, String?>) {
        requiredFonts.forEach { (hash, fontName) ->
            val path = basePath + fontName
            try {
                fontsContent[hash] = loadBase64Resource(classLoader, path)
            } catch (e: IOException) {
                logger.error("Failed to read resource data", e)
            }
        }
    }

    @Throws(IOException::class)
    private fun loadBase64Resource(classLoader: ClassLoader, path: String): String? {
        // A missing resource yields null, which the caller still stores under that font's hash.
        val resourceAsStream = classLoader.getResourceAsStream(path) ?: return null
        // use closes the stream even when reading fails.
        resourceAsStream.use {
            return base64Encode(it)
        }
    }

    @Throws(IOException::class)
    private fun base64Encode(stream: InputStream): String? {
        // Reads the whole stream into memory before encoding it.
        return Base64.getEncoder().encodeToString(IOUtils.toByteArray(stream))
    }

    // Maps each row through the mapper, keeping rows order.
    private fun getMapping(mapper: RowMapper, rows: LongList): List<Long> {
        return rows.seq().map(ExportDataProviderImplGetMappingClosure(mapper)).toList()
    }

    // Only the text matters here: it joins all localized full weekday and month names with spaces.
    // Example: in English it runs from Monday to Sunday, then from January to December.
    private fun createTimelineString(locale: Locale): String {
        val day = java.time.format.DateTimeFormatterBuilder().appendText(ChronoField.DAY_OF_WEEK, TextStyle.FULL).toFormatter(locale)
        val month = java.time.format.DateTimeFormatterBuilder().appendText(ChronoField.MONTH_OF_YEAR, TextStyle.FULL).toFormatter(locale)
        val forbiddenWeekDayNames = java.time.DayOfWeek.values().map { day.format(it) }
        val forbiddenMonthNames = java.time.Month.values().map { month.format(it) }

        return (forbiddenWeekDayNames + forbiddenMonthNames).joinToString(" ")
    }

    private fun <T> getTimelineStrings(markers: Collection<T>, helper: TimelineMarkerFormatHelper<T>): List<String> {
        // Dates use the logged-in user's date style, and each marker day's midnight is taken in
        // the server's default zone.
        val formatter = formatterFactory.formatter().withStyle(DateTimeStyle.DATE).forLoggedInUser()
        val timeZone = ZoneId.systemDefault()
        return markers.map { helper.format(it, formatter, timeZone) }
    }
}
