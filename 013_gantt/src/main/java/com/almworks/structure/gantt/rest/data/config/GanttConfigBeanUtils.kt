/*
 * Converts Gantt configuration beans between their stored model form and REST form, and renders
 * them as one-line log strings. Outbound, toRest builds the REST DTO through
 * createRestGanttConfig, which converts params and slices via RestSliceDescriptionFactory and then
 * runs the validator. If the stored data had a parse error, or the conversion throws, toRest falls
 * back to a default config carrying a parse_error entry. Inbound, toModel delocalizes numeric
 * params with the DoubleConverter, maps slices to their db form and normalizes the result under
 * the given id and permissions. The log helpers nest from config to slice to query to issue type
 * id.
 */
package com.almworks.structure.gantt.rest.data.config

import com.almworks.jira.structure.api.util.LoggingUtils
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.gantt.calendar.WorkCalendarManager
import com.almworks.structure.gantt.config.DoubleConverter
import com.almworks.structure.gantt.config.GanttConfigDefaults
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.config.LinkNameProvider
import com.almworks.structure.gantt.config.ServerGanttPermissions
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.config.SliceQueryDescription
import com.almworks.structure.gantt.config.db.DbConfigDataDto
import com.almworks.structure.gantt.config.db.DbSliceParamsDto
import com.almworks.structure.gantt.rest.ConfigValidator
import com.atlassian.jira.config.IssueTypeManager
import org.slf4j.LoggerFactory

/**
 * Keyed to RestGanttConfigDto's class, so messages from these helpers appear under that class's
 * logger name.
 */
private val logger = LoggerFactory.getLogger(RestGanttConfigDto::class.java)

/**
 * The description is printed under the label base; params maps are cast to Map<String, Any> for
 * toDebugParams, and slices are joined with ", " inside brackets.
 */
internal fun toPerformanceLogEntry(
    bean: GanttConfigDto,
    linkNameProvider: LinkNameProvider?,
    issueFieldAttributeRegistry: IssueFieldAttributeRegistry?,
    issueTypeManager: IssueTypeManager?
): String =
    "{id=${bean.id}, name='${bean.name}', base='${bean.description}', params=${
        toDebugParams(bean.params as Map<String, Any>, linkNameProvider, issueFieldAttributeRegistry)
    }, slices=[${bean.slices.joinToString(", ") { s ->
        toPerformanceLogEntry(s, linkNameProvider, issueFieldAttributeRegistry, issueTypeManager)
    }}]}"

private fun toPerformanceLogEntry(
    slice: SliceParams,
    linkNameProvider: LinkNameProvider?,
    issueFieldAttributeRegistry: IssueFieldAttributeRegistry?,
    issueTypeManager: IssueTypeManager?
): String =
    "{name='${slice.name}', query=${
        toPerformanceLogEntry(slice.query, issueTypeManager)
    }, enabled=${slice.enabled}, sections=${slice.sections}, params=${
        toDebugParams(slice.params as Map<String, Any>, linkNameProvider, issueFieldAttributeRegistry)
    }}"

/**
 * Optional parts are appended only when non-null, so a query with just a type and issue types
 * yields "{type=..., issueTypes=[...]}".
 */
private fun toPerformanceLogEntry(query: SliceQueryDescription, issueTypeManager: IssueTypeManager?): String {
    var res = "type=${query.type}"
    if (query.query != null) {
        res += ", query='${query.query}'"
    }
    if (query.issueTypes != null) {
        res += ", issueTypes=[${query.issueTypes!!.joinToString(", ") { id -> toPerformanceLogEntry(id, issueTypeManager) }}]"
    }
    if (query.structureType != null) {
        res += ", structureType='${query.structureType}'"
    }
    return "{$res}"
}

/**
 * Without an IssueTypeManager the raw id is returned; with one, an id that resolves to no issue
 * type is shown with the name 'Unknown'.
 */
private fun toPerformanceLogEntry(id: String, issueTypeManager: IssueTypeManager?): String {
    if (issueTypeManager == null) return id
    val issueType = issueTypeManager.getIssueType(id)
    val name = issueType?.name ?: "Unknown"
    return "{id=$id, name='$name'}"
}

internal fun GanttConfigDto.toRest(
    ganttConfigDefaults: GanttConfigDefaults,
    doubleConverter: DoubleConverter?,
    linkNameProvider: LinkNameProvider,
    configValidator: ConfigValidator,
    userPermissionLevel: GanttPermissionLevel,
    workCalendarManager: WorkCalendarManager
): RestGanttConfigDto {
    // Binds the shared converter, provider, validator and permission level so the primary path and
    // the fallback build the DTO the same way.
    fun createRestConfig(configBean: GanttConfigDto): RestGanttConfigDto =
        createRestGanttConfig(
            bean = configBean,
            doubleConverter = doubleConverter,
            linkNameProvider = linkNameProvider,
            configValidator = configValidator,
            userPermissionLevel = userPermissionLevel
        )

    // A stored-data parse error skips straight to the fallback; otherwise the conversion is tried,
    // and any exception is logged and also falls through to the fallback.
    val isDataParseError = hasDataParseError()
    if (!isDataParseError) {
        try {
            return createRestConfig(this)
        } catch (e: Exception) {
            LoggingUtils.warnExceptionIfDebug(
                logger,
                "Unknown error occurred while parsing Gantt Configuration: $this",
                e
            )
        }
    }

    // The localized "invalid" name and description are used only for parse errors; after a
    // conversion exception the config keeps its own name and description.
    val name = if (isDataParseError) StructureUtil.getTextInCurrentUserLocale("s.gantt.config.invalid") else name
    val description = if (isDataParseError) StructureUtil.getTextInCurrentUserLocale("s.gantt.config.invalid.description") else description
    // The default bean keeps the config's id and permissions, so the client can still tell which
    // config it stands for.
    val defaultBean = ganttConfigDefaults.getConfigBean(id, name, description, permissions, workCalendarManager)
    val defaultRestConfig = createRestConfig(defaultBean)

    // The fallback carries a single parse_error entry, replacing any validation errors the default
    // bean produced.
    return defaultRestConfig.copy(
        errors = mapOf(PARSE_ERROR to "Failed to parse config # $id")
    )
}

internal fun createRestGanttConfig(
    bean: GanttConfigDto,
    doubleConverter: DoubleConverter?,
    linkNameProvider: LinkNameProvider,
    configValidator: ConfigValidator,
    userPermissionLevel: GanttPermissionLevel
): RestGanttConfigDto {
    val params = RestSliceDescriptionFactory.transformToRest(bean.params, linkNameProvider, doubleConverter)
    val rest = RestGanttConfigDto(
        id = bean.id,
        name = bean.name,
        description = bean.description,
        params = params as Map<String, Any>,
        overrides = bean.slices.map { it.toRest(linkNameProvider, doubleConverter) },
        permissions = ServerGanttPermissions.toRest(bean.permissions),
        errors = null,
        userPermissionLevel = userPermissionLevel,
        hasMemoSlice = bean.slices.any {
            // The enabled flag is not checked, so a disabled MEMO structure-type slice still sets
            // hasMemoSlice.
            it.query.type == SliceQueryType.STRUCTURE_TYPE && it.query.structureType == SliceQueryStructureType.MEMO
        }
    )
    // Configs that failed to parse are not validated
    if (!bean.hasDataParseError()) {
        // Validation runs on the finished REST DTO; non-empty errors are attached via copy,
        // leaving every other field unchanged.
        val validationErrors = configValidator.checkConfig(rest)
        if (validationErrors.isNotEmpty()) {
            return rest.copy(errors = validationErrors)
        }
    }
    return rest
}

private fun SliceParams.toRest(
    linkTypeNameProvider: LinkNameProvider,
    doubleConverter: DoubleConverter?
): RestSliceDescriptionDto {
    val sliceQuery = query
    // The query type and structure type are sent as their typeId values, while issueTypes passes
    // through as-is.
    return RestSliceDescriptionDto(
        query = RestSliceQueryDto(
            type = sliceQuery.type.typeId,
            query = sliceQuery.query,
            issueTypes = sliceQuery.issueTypes,
            structureType = sliceQuery.structureType?.typeId
        ),
        name = name,
        enabled = enabled,
        sections = RestSliceDescriptionFactory.sectionsToRest(sections),
        params = RestSliceDescriptionFactory.transformToRest(params, linkTypeNameProvider, doubleConverter) as Map<String, Any>
    )
}

internal fun RestGanttConfigDto.toModel(doubleConverter: DoubleConverter, configId: Long): GanttConfigDto {
    // A request without permissions gets the current user's permissions.
    val configPermissions = if (permissions == null) GanttConfigDefaults.currentUserPermissions()
        else ServerGanttPermissions.fromRest(permissions)
    val dto = DbConfigDataDto(
        name = name.trim { it <= ' ' },
        description = description,
        params = RestSliceDescriptionFactory.delocalizeParams(params, doubleConverter),
        slices = overrides.map {
            // with(DbSliceParamsDto.Companion) brings forDb into scope; each slice is delocalized
            // before it is converted to db form.
            with(DbSliceParamsDto.Companion) { it.withDelocalizedParams(doubleConverter).forDb() }
        }
    )
    // Normalized under the configId argument, not any id sent in the REST body.
    return dto.normalized(configId, configPermissions)
}

/**
 * Inverse of SliceParams.toRest: type ids are parsed back into query and structure types, and
 * params are delocalized with the converter.
 */
internal fun RestSliceDescription.withDelocalizedParams(doubleConverter: DoubleConverter): SliceParams =
    SliceParams(
        query = SliceQueryDescription(
            type = parseQueryType(query.type),
            query = query.query,
            issueTypes = query.issueTypes,
            structureType = query.structureType.parseStructureType()
        ),
        name = name,
        enabled = enabled,
        sections = RestSliceDescriptionFactory.sectionsFromRest(sections),
        params = RestSliceDescriptionFactory.delocalizeParams(this.params, doubleConverter)
    )

/**
 * The key under which toRest reports a config that fell back to defaults.
 */
private const val PARSE_ERROR = "parse_error"
