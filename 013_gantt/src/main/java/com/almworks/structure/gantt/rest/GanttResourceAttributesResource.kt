/*
 * Serves display data for Gantt resources by building a temporary item forest from requested item
 * identities and asking the structure attribute service for values on its rows. Both POST handlers
 * first reject a zero structure id and check view access to the structure. They then turn identity
 * strings into ItemIdentity through the file-level parseIdentity, which reports parse errors as
 * Result failures rather than exceptions. The attributes endpoint also resolves a Gantt id and
 * chains parsing and lookup with flatMap. The infos endpoint drops bad or unknown ids with a
 * warning and returns only rows that have a summary.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs
import com.almworks.jira.structure.api.attribute.StructureAttributeService
import com.almworks.jira.structure.api.forest.item.ItemForestBuilderImpl
import com.almworks.jira.structure.api.i18n.I18nProvider
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.commons.rest.ErrorResponseException
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.getExistingGanttId
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.resources.ResourceAttributes
import com.almworks.structure.gantt.resources.ResourceSpecs
import com.almworks.structure.gantt.rest.data.resources.ResourceAttributesDto
import com.almworks.structure.gantt.rest.data.resources.ResourceAttributesRequestDto
import com.almworks.structure.gantt.rest.data.resources.ResourceInfoDto
import com.almworks.structure.gantt.rest.data.resources.ResourceInfosRequestDto
import com.almworks.structure.gantt.rest.data.resources.RestResourceAttributes
import com.almworks.structure.gantt.services.Result
import com.atlassian.sal.api.user.UserManager
import java.text.ParseException
import java.time.ZoneId
import java.util.Collections
import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/resource")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class GanttResourceAttributesResource @Inject constructor(
    private val ganttManager: GanttManager,
    private val structureAttributeService: StructureAttributeService,
    helper: StructurePluginHelper?,
    private val i18nProvider: I18nProvider,
    private val structureManager: StructureManager,
    private val userManager: UserManager,
    licenseManager: GanttLicenseManager?
) : AbstractGanttResource(helper, licenseManager), RestResourceValidationSupport {

    @POST
    @Path("/attributes")
    fun getAttributes(request: ResourceAttributesRequestDto): Response {
        val i18n = myHelper.i18n
        // A zero id is rejected with 400 before any permission lookup is made.
        if (request.structureId == 0L) {
            return error(Response.Status.BAD_REQUEST, "structure id is 0")
        }
        if (!structureManager.isAccessible(request.structureId, PermissionLevel.VIEW)) {
            // Missing view permission is answered with status OK and a localized message that
            // includes the structure id.
            return error(Response.Status.OK, i18n.getText("s.gantt.resource-settings.forbidden.view", request.structureId))
        }
        // This check is what makes the later request.resourceItemId!! hold.
        if (request.resourceItemId == null) {
            return error(Response.Status.BAD_REQUEST, "missing resource item id")
        }
        // Uses the structure id and the request's ganttId; the returned result carries either an
        // id plus a valid flag, or an error text.
        val ganttIdResult = ganttManager.getExistingGanttId(request.structureId, request.ganttId, i18nProvider.forCurrentUser())
        // takeIf yields null when the result is not valid, so the let block is skipped and control
        // falls through to the 404 below.
        ganttIdResult.result.takeIf { ganttIdResult.isValid }?.let { ganttId ->
            val result = parseIdentity(request.resourceItemId!!).flatMap { resourceItemId -> getAttributes(ganttId, resourceItemId) }
            // A bad identity string and a resource with no user and no summary both end up here as
            // 400 with the failure text.
            return when (result) {
                is Result.Failure -> error(Response.Status.BAD_REQUEST, result.error)
                is Result.Success -> Response.ok(result.result).build()
            }
        }
        // No usable Gantt for the structure
        return error(Response.Status.NOT_FOUND, ganttIdResult.error)
    }

    @POST
    @Path("/")
    fun getResourceInfos(request: ResourceInfosRequestDto): Response {
        val i18n = myHelper.i18n
        if (request.structureId == 0L) {
            return error(Response.Status.BAD_REQUEST, "structure id is 0")
        }
        if (!structureManager.isAccessible(request.structureId, PermissionLevel.VIEW)) {
            return error(Response.Status.OK, i18n.getText("s.gantt.resource-settings.forbidden.view", request.structureId))
        }
        val result = ArrayList<ItemIdentity>()
        // Unparseable ids are only logged, so the response can hold fewer entries than were
        // requested, or none.
        for (resourceItemId in request.resourceItemIds) {
            when (val identity = parseIdentity(resourceItemId)) {
                is Result.Failure -> logger.warn(identity.error)
                is Result.Success -> result.add(identity.result)
            }
        }
        return Response.ok(getResourceInfos(result)).build()
    }

    /**
     * Builds a one-row forest for the resource and reads four attributes in one service call. The
     * settings attribute is parameterised by the Gantt id, so each Gantt has its own resource
     * settings.
     */
    private fun getAttributes(ganttId: Long, resourceItemId: ItemIdentity): Result<RestResourceAttributes> {
        return ItemForestBuilderImpl()
            .apply {
                nextRow(resourceItemId)
            }
            .build()
            .let { itemForest ->
                val attribute = ResourceSpecs.RESOURCE_SETTINGS_ATTRIBUTE.withParam("ganttId", ganttId)
                val allAttributes = listOf(
                    attribute,
                    CoreAttributeSpecs.SUMMARY,
                    CoreAttributeSpecs.ICON,
                    ResourceSpecs.USER_TIMEZONE_ATTRIBUTE
                )
                val rows = itemForest.forest.rows
                // Values for all four specs are computed together over the single-row forest.
                val attributeValues = structureAttributeService.getAttributeValues(itemForest, rows, allAttributes)

                // The forest holds only the resource row
                val row = rows.iterator().nextValue()
                // Settings, timezone and icon are read before the user check because both DTO
                // branches need them.
                val resourceAttributes = attributeValues.get<ResourceAttributes>(row, attribute)
                val timezone = attributeValues.get<ZoneId>(row, ResourceSpecs.USER_TIMEZONE_ATTRIBUTE)
                val icon = attributeValues.get<String>(row, CoreAttributeSpecs.ICON)

                // The identity's string id is tried as a user key; a match gives the user-based
                // DTO.
                val user = StructureUtil.getUserByKey(resourceItemId.stringId)
                // Lazy, so the summary is read only when no user matches the key.
                val name by lazy { attributeValues.get<String>(row, CoreAttributeSpecs.SUMMARY) }
                if (user != null) {
                    Result.success(ResourceAttributesDto.fromModel(userManager, resourceAttributes, timezone, icon, user))
                } else if (name != null) {
                    // The !! is required because a delegated property cannot be smart-cast after
                    // the null check.
                    Result.success(ResourceAttributesDto.fromPlainText(name!!, resourceAttributes, timezone, icon))
                } else {
                    // Neither a user nor a summary was found, so the lookup fails with a localized
                    // not-found message.
                    Result.fail(myHelper.i18n.getText("s.gantt.resource-config.dialog.resource-not-found"))
                }
            }
    }

    /**
     * Puts every parsed identity into one flat forest so a single attribute call covers all of
     * them; duplicates become separate rows.
     */
    private fun getResourceInfos(resourceItemIds: List<ItemIdentity>): List<ResourceInfoDto> {
        return ItemForestBuilderImpl()
            .apply {
                resourceItemIds.forEach {
                    nextRow(it)
                }
            }
            .build()
            .let { itemForest ->
                val allAttributes = listOf(
                    CoreAttributeSpecs.SUMMARY,
                    CoreAttributeSpecs.ICON
                )
                val attributeValues = structureAttributeService.getAttributeValues(itemForest, itemForest.forest.rows, allAttributes)
                val resourceInfoDtos = mutableListOf<ResourceInfoDto>()
                // Rows are walked in forest order, which matches the order of the input list.
                for (rowIterator in itemForest.forest.rows) {
                    val row = rowIterator.value()
                    // The item identity's string form is the id reported back to the client.
                    val resourceIdentity = itemForest.getRow(row).itemId.toString()
                    val summary = attributeValues.get<String>(row, CoreAttributeSpecs.SUMMARY)
                    // A null summary is taken to mean the item does not resolve, so the row is
                    // skipped and only logged.
                    if (summary != null) {
                        val icon = attributeValues.get<String>(row, CoreAttributeSpecs.ICON)
                        resourceInfoDtos.add(ResourceInfoDto(resourceIdentity, summary, icon))
                    } else {
                        logger.warn("Resource: $resourceIdentity not found")
                    }
                }
                // Can be empty when no identity resolved.
                resourceInfoDtos
            }
    }

    /**
     * Wraps a single field-to-message map in a bad-request response, for use by the validation
     * support interface.
     */
    override fun fieldError(field: String, error: String): ErrorResponseException = ErrorResponseException(badRequestWithEntity(Collections.singletonMap(field, error)))
}

/**
 * Keeps ItemIdentity.parse's checked ParseException out of callers by mapping it to Result.
 */
private fun parseIdentity(id: String): Result<ItemIdentity> =
    try {
        Result.success(ItemIdentity.parse(id))
    } catch (e: ParseException) {
        // The exception message becomes the failure text that callers log or return.
        Result.fail(e.message)
    }
