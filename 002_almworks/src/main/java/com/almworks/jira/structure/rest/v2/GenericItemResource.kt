/*
 * Serves two JSON endpoints under /genericItem: one returns the details of an existing generic
 * item, the other checks the values for a new planning task. Both get a field accessor from
 * fieldAccessorManager, turn it into a RestGenericItem through getDetailsItem, and list every
 * structure field as described by the accessor's config. Validation first rewrites the request
 * values so they name a project the user can view and a non-subtask issue type, falling back to
 * the first available ones, and fills in a placeholder summary. Wiki-markup fields are rendered
 * with a renderer looked up once per resource instance, or HTML-encoded when none is available.
 */
package com.almworks.jira.structure.rest.v2

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.generic.GenericItem
import com.almworks.jira.structure.api.item.generic.GenericItemType
import com.almworks.jira.structure.extension.item.generic.PlanningTaskItemType
import com.almworks.jira.structure.generic.GenericItemFieldAccessor
import com.almworks.jira.structure.generic.GenericItemFieldAccessorManager
import com.almworks.jira.structure.generic.GenericItemFieldsUtil
import com.almworks.jira.structure.lifecycle.ExtensionService
import com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource
import com.almworks.jira.structure.rest.v2.data.RestGenericItem
import com.almworks.jira.structure.rest.v2.data.RestGenericItemDetails
import com.almworks.jira.structure.rest.v2.data.RestStructureField
import com.almworks.jira.structure.rest.v2.data.RestValidateNewItemResponse
import com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields
import com.almworks.jira.structure.structurefield.internalapi.StructureField
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager
import com.almworks.jira.structure.util.Util
import com.almworks.structure.commons.rest.ErrorResponseException
import com.atlassian.jira.bc.project.ProjectAction
import com.atlassian.jira.bc.project.ProjectService
import com.atlassian.jira.issue.RendererManager
import com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin
import com.atlassian.jira.issue.issuetype.IssueType
import com.atlassian.jira.project.Project
import com.atlassian.jira.util.ErrorCollection
import com.atlassian.jira.util.SimpleErrorCollection
import com.atlassian.plugins.rest.common.security.AnonymousAllowed
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.core.Response

@Path("/genericItem")
@Produces("application/json")
@Consumes("application/json")
class GenericItemResource(
    helper: StructurePluginHelper,
    private val extensionService: ExtensionService,
    rendererManager: RendererManager,
    private val structureFieldManager: StructureFieldManager,
    private val fieldAccessorManager: GenericItemFieldAccessorManager,
    private val projectService: ProjectService,
    private val issueTypeSchemeManager: IssueTypeSchemeManager,
    private val knownStructureFields: KnownStructureFields
) : AbstractStructurePluginResource(helper) {

    /**
     * Looked up once when the resource is built; it may be null, and then renderWikiMarkup
     * HTML-encodes instead of rendering.
     */
    private val rendererPlugin =
        rendererManager.getRendererForType("atlassian-wiki-renderer") as JiraRendererPlugin?

    @GET
    @Path("/details/{itemType}/{id}")
    @AnonymousAllowed
    fun getDetails(
        @PathParam("itemType") itemType: String,
        @PathParam("id") id: Long
    ): Response {
        // accessItem throws when the type is not a generic item type or when the item is missing
        // or hidden from the current user, so the steps below run only for a visible item.
        val genericItem = accessItem(itemType, id)
        val fieldAccessor = fieldAccessorManager.getFieldAccessor(itemType, genericItem)
        val itemDetails = RestGenericItemDetails()
        itemDetails.item = getDetailsItem(fieldAccessor)
        // Lists every field the manager knows, not only those set on this item, each described
        // with this item's config.
        itemDetails.fields = structureFieldManager.structureFields.map {
            RestStructureField.from(it, fieldAccessor.config)
        }
        return ok(itemDetails)
    }

    @POST
    @Path("{itemType}/validate")
    fun validateNewItem(
        @PathParam("itemType") itemTypeId: String,
        values: Map<String, Any>
    ): RestValidateNewItemResponse {
        // Only the planning task type id gets past this check; the later cast to
        // PlanningTaskItemType assumes it.
        if ("com.almworks.jira.structure:type-planning-task" != itemTypeId) {
            throw StructureErrors.INVALID_PARAMETER.withMessage("Item type $itemTypeId is not supported")
        }

        val itemType = extensionService.structureItemTypes.getItemType(itemTypeId)
            ?: throw StructureErrors.INVALID_PARAMETER.withMessage("Item type $itemTypeId is not found")

        val errors: ErrorCollection = SimpleErrorCollection()
        val response = RestValidateNewItemResponse()

        // Comes back empty when there is no params map or no visible project or issue type. The
        // response then carries no item, fields or errors.
        val defaultValues = adjustNewItemValues(values)
        if (defaultValues.isNotEmpty()) {
            // Problems found while reading the values go into errors, which are copied to
            // fieldErrors below only if at least one was recorded.
            val item = (itemType as PlanningTaskItemType).readNewItemValues(defaultValues, errors)
            val fieldAccessor = fieldAccessorManager.getFieldAccessor(itemTypeId, item)
            val detailsItem = getDetailsItem(fieldAccessor)
            // The item was built with the placeholder summary when the caller sent none, so the
            // summary is cleared again here.
            response.item = retainSummaryForDummyItem(detailsItem, values)
            response.fields = structureFieldManager.structureFields.map {
                RestStructureField.from(it, fieldAccessor.config)
            }

            if (errors.hasAnyErrors()) {
                response.fieldErrors = errors.errors
            }
        }

        return response
    }

    private fun accessItem(itemType: String, id: Long): GenericItem {
        // The safe cast turns an unknown or non-generic type into a bad request instead of a
        // ClassCastException.
        val type = extensionService.structureItemTypes.getItemType(itemType) as? GenericItemType
            ?: throw ErrorResponseException(badRequest("item type is not supported"))
        val itemId = ItemIdentity.longId(itemType, id)
        // An item the current user cannot see gets the same error as one that does not exist.
        return type.accessItem(itemId)
            ?.takeIf { type.isVisible(it, StructureAuth.getUser()) }
            ?: throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId)
                .withMessage("$itemId is not found or not accessible")
    }

    /**
     * Returns a copy of values with summary defaulted to "*" and params.project and
     * params.issuetype replaced by resolved ids. Example: params {project: "10"} with project 10
     * visible and issue types "1" and "3" yields project 10 and issuetype 1, since the missing
     * issue type parses to -1 and the first type is taken.
     */
    private fun adjustNewItemValues(values: Map<String, Any>): Map<String, Any> {
        // A params entry that is missing or not a map ends validation with an empty result.
        val params = values[PARAMS] as? MutableMap<String, Any?> ?: return emptyMap()
        val projectId = parseIntOrDefault(params["project"])
        val issueTypeId = parseIntOrDefault(params["issuetype"])

        val project = getProjectOrDefault(projectId) ?: return emptyMap()
        val issueType = getIssueTypeOrDefault(project, issueTypeId) ?: return emptyMap()

        return values.toMutableMap().also {
            if (!it.containsKey(SUMMARY)) {
                it[SUMMARY] = SUMMARY_PLUG
            }
        }.also {
            it[PARAMS] = params.toMutableMap().also { p ->
                p["project"] = project.id.toInt()
                p["issuetype"] = issueType.id.toInt()
            }
        }
    }

    /**
     * Strings are parsed with toInt, which throws NumberFormatException on non-numeric text; null
     * and other types give the default.
     */
    private fun parseIntOrDefault(param: Any?, default: Int = -1): Int {
        return when (param) {
            is Int -> param
            is String -> param.toInt()
            else -> default
        }
    }

    /**
     * Returns the requested project if the user can view it, otherwise the first viewable one;
     * null when none are viewable or the service result is invalid.
     */
    private fun getProjectOrDefault(projectId: Int): Project? {
        val visibleProjects = projectService.getAllProjectsForAction(StructureAuth.getUser(), ProjectAction.VIEW_PROJECT)
        if (visibleProjects.isValid) {
            return if (visibleProjects.get().isEmpty()) {
                null
            } else if (visibleProjects.get().any { it.id == projectId.toLong() }) {
                visibleProjects.get().first { it.id == projectId.toLong() }
            } else {
                visibleProjects.get().first()
            }
        }
        return null
    }

    private fun getIssueTypeOrDefault(project: Project, issueTypeId: Int): IssueType? {
        // Ids are strings, so the order is lexicographic: with ids "10" and "2", "10" comes first
        // and is the fallback.
        val issueTypes = issueTypeSchemeManager.getNonSubTaskIssueTypesForProject(project).sortedBy { it.id }
        return if (issueTypes.isEmpty()) {
            null
        } else {
            // The id is compared in its string form, so the default -1 becomes "-1" and never
            // matches.
            val issueTypeIdStr = issueTypeId.toString()
            if (issueTypes.any { it.id == issueTypeIdStr }) {
                issueTypes.first { it.id == issueTypeIdStr }
            } else {
                issueTypes.first()
            }
        }
    }

    /**
     * The summary built by getDetailsItem is kept only when the caller's values hold a String
     * summary.
     */
    private fun retainSummaryForDummyItem(
        detailsItem: RestGenericItem,
        values: Map<String, Any>
    ): RestGenericItem {
        (values[SUMMARY] as? String)
            ?: run { detailsItem.summary = null }

        return detailsItem
    }

    private fun getDetailsItem(fieldAccessor: GenericItemFieldAccessor): RestGenericItem {
        val genericItem = fieldAccessor.genericItem
        val detailsItem = RestGenericItem()
        val summaryField = knownStructureFields.summaryField
        // The summary is read without a visibility check, and a null value becomes the text
        // "null".
        detailsItem.summary = getItemDetailsValue(fieldAccessor, summaryField).toString()

        // The description is added only when the config shows it, as raw text plus its rendered
        // HTML.
        if (fieldAccessor.config.isFieldVisible(knownStructureFields.descriptionField)) {
            getItemDetailsValue(fieldAccessor, knownStructureFields.descriptionField)?.let { description ->
                with(description.toString()) {
                    detailsItem.description = this
                    detailsItem.descriptionHtml = renderWikiMarkup(this)
                }
            }
        }

        // Only parameter keys that name a known structure field visible in the config are copied;
        // wiki-rendered fields also get a rendered copy under key plus "Html".
        val fields: Map<String, String?> = GenericItemFieldsUtil.extractFieldsMap(genericItem.parameters)
        for (key in fields.keys) {
            val field = structureFieldManager.getStructureField(key) ?: continue

            if (fieldAccessor.config.isFieldVisible(field)) {
                val editorValue: Any? = getItemDetailsValue(fieldAccessor, field)
                detailsItem.params[key] = editorValue

                if ("atlassian-wiki-renderer" == field.properties.rendererType) {
                    detailsItem.params[key + "Html"] = renderWikiMarkup(editorValue?.toString())
                }
            }
        }

        // Color and icon class are copied raw from the parameters, outside the field visibility
        // checks.
        if (genericItem.parameters.containsKey(COLOR)) {
            detailsItem.params[COLOR] = genericItem.parameters[COLOR]
        }
        if (genericItem.parameters.containsKey(ICON_CLASS)) {
            detailsItem.params[ICON_CLASS] = genericItem.parameters[ICON_CLASS]
        }
        return detailsItem
    }

    /**
     * Falls back to HTML encoding when there is no renderer or when the renderer returns null.
     */
    private fun renderWikiMarkup(markupValue: String?): String? =
        rendererPlugin?.render(markupValue, null) ?: Util.htmlEncode(markupValue)

    /**
     * The value is read, validated against the field's config, and the validated value, not the
     * raw one, is converted to its editor form.
     */
    private fun <T> getItemDetailsValue(
        fieldAccessor: GenericItemFieldAccessor,
        field: StructureField<T>
    ): Any? =
        fieldAccessor.getFieldValue(field).let {
            field.type.validateWithConfig(it, field, fieldAccessor.config)
                .value
                .let { value -> field.type.getDetailsEditorValue(value) }
        }

    /**
     * PARAMS names the nested map of new-item parameters; SUMMARY_PLUG is the placeholder summary
     * used while reading new item values.
     */
    private companion object {
        const val COLOR = "color"
        const val ICON_CLASS = "iconClass"
        const val PARAMS = "params"
        const val SUMMARY_PLUG = "*"
        const val SUMMARY = "summary"
    }
}
