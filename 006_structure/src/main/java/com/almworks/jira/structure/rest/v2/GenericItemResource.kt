/*
 * Serves a JSON REST resource for generic Structure items: it returns the details of an existing
 * item, the creation-dialog fields for planning tasks, and a validation preview of a planning task
 * that has not been created yet. Detail and validation requests share one path. A field accessor
 * is built for the item, getDetailsItem reads every visible field through it, and fieldToRest
 * describes all structure fields against the accessor's config. Validation first fills in defaults
 * for project, issue type and summary, so that readNewItemValues always gets a complete value map.
 */
package com.almworks.jira.structure.rest.v2

import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.generic.GenericItem
import com.almworks.jira.structure.api.item.generic.GenericItemType
import com.almworks.jira.structure.extension.item.generic.PlanningTaskItemType
import com.almworks.jira.structure.generic.GenericItemFieldAccessor
import com.almworks.jira.structure.optionsource.OptionSourceSpec
import com.almworks.jira.structure.optionsource.PlanningTaskOptionSourceSpecs
import com.almworks.jira.structure.rest.v2.data.RestGenericItem
import com.almworks.jira.structure.rest.v2.data.RestGenericItemDetails
import com.almworks.jira.structure.rest.v2.data.RestStructureField
import com.almworks.jira.structure.rest.v2.data.RestValidateNewItemResponse
import com.almworks.jira.structure.structurefield.internalapi.StructureField
import com.almworks.jira.structure.structurefield.internalapi.StructureFieldConfig
import com.almworks.jira.structure.util.Util
import com.almworks.structure.commons.rest.ErrorResponseException
import com.atlassian.jira.bc.project.ProjectAction
import com.atlassian.jira.issue.issuetype.IssueType
import com.atlassian.jira.project.Project
import com.atlassian.jira.util.ErrorCollection
import com.atlassian.jira.util.SimpleErrorCollection

import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces

/**
 * Requests and responses are JSON; the two GET endpoints also allow anonymous access, and the
 * permission checks happen inside the methods.
 */
@Path("/genericItem")
@Produces("application/json")
@Consumes("application/json")
class GenericItemResource @Inject
constructor(helper: com.almworks.jira.structure.api.StructurePluginHelper, private val extensionService: com.almworks.jira.structure.lifecycle.ExtensionService, rendererManager: com.atlassian.jira.issue.RendererManager, private val structureFieldManager: com.almworks.jira.structure.structurefield.internalapi.StructureFieldManager, private val fieldAccessorManager: com.almworks.jira.structure.generic.GenericItemFieldAccessorManager, private val projectService: com.atlassian.jira.bc.project.ProjectService, private val issueTypeSchemeManager: com.atlassian.jira.issue.fields.config.manager.IssueTypeSchemeManager, private val knownStructureFields: com.almworks.jira.structure.structurefield.internalapi.KnownStructureFields, private val optionSourceService: com.almworks.jira.structure.optionsource.OptionSourceService) : com.almworks.jira.structure.rest.v1.AbstractStructurePluginResource(helper) {
    // Holds the wiki renderer looked up once at construction; it may be null, and renderWikiMarkup
    // falls back to HTML encoding in that case.
    private val rendererPlugin: com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin?

    init {
        rendererPlugin = rendererManager.getRendererForType("atlassian-wiki-renderer")
    }

    @GET
    @Path("/details/{itemType}/{id}")
    @com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess
    @com.atlassian.plugins.rest.common.security.AnonymousAllowed
    @Throws(ErrorResponseException::class, StructureException::class)
    fun getDetails(@PathParam("itemType") itemType: String, @PathParam("id") id: Long): javax.ws.rs.core.Response {
        // Throws if the type is not a generic item type, the item does not exist, or the current
        // user cannot see it.
        val genericItem = accessItem(itemType, id)
        val fieldAccessor = fieldAccessorManager.getFieldAccessor(itemType, genericItem)
        val itemDetails = RestGenericItemDetails()
        itemDetails.setItem(getDetailsItem(fieldAccessor))
        val structureFields = structureFieldManager.structureFields
        // Every structure field is listed, not only those the item holds, and each is described
        // against this item's field config.
        itemDetails.setFields(structureFields.map { field -> fieldToRest(field, fieldAccessor.config) })
        return ok(itemDetails)
    }

    /**
     * Returns a map of structure field ID -> structure field JSON definition
     * to be offered to the user in the creation dialog.
     *
     * @param itemType type ID of item being created
     * @param projectId JIRA project ID to get values for fields where necessary, or 0. If 0 is passed, fields corresponding to JIRA fields must return all possible values for all projects.
     */
    @GET
    @Path("/creationFields/{itemType}/{projectId}")
    @com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess
    @com.atlassian.plugins.rest.common.security.AnonymousAllowed
    @Throws(ErrorResponseException::class, StructureException::class)
    fun getCreationFields(@PathParam("itemType") itemType: String, @PathParam("projectId") projectId: Long): javax.ws.rs.core.Response {
        // Only planning tasks have creation fields; any other type falls through to an empty 204
        // response.
        if ("com.almworks.jira.structure:type-planning-task" == itemType) {
            val projectSpec = PlanningTaskOptionSourceSpecs.PROJECT
            // The issue type option source is scoped to the given project, and a projectId of 0 is
            // turned into a null scope.
            val issueTypeSpec = OptionSourceSpec(PlanningTaskOptionSourceSpecs.ISSUE_TYPE.sourceKey, (if (projectId == 0L) null else projectId), PlanningTaskOptionSourceSpecs.ISSUE_TYPE.filters)
            val pairs = arrayOf("project" to projectSpec, "issuetype" to issueTypeSpec)
            val user = StructureAuth.getUser()
            return ok(pairs.map { (fieldId, spec) ->
                val field = structureFieldManager.getStructureField(fieldId)
                // Creation fields pass true as the third option-source flag, while fieldToRest
                // passes false, so the two endpoints can get different option lists for the same
                // field.
                val optionSource = optionSourceService.getOptionSource(spec, user, true, false)
                // Throws a NullPointerException if the field manager does not know "project" or
                // "issuetype".
                val restField = RestStructureField.from(field!!, optionSource)
                restField.visible = true
                restField.editable = true
                restField.required = true
                restField
            }.associateBy { it.id })
        }
        return noContent()
    }

    @POST
    @Path("{itemType}/validate")
    @Throws(StructureException::class)
    fun validateNewItem(@PathParam("itemType") itemTypeId: String, values: Map<String, Any>): RestValidateNewItemResponse {
        // Only the planning task type is validated; the lookup below can still fail if that type
        // is not registered.
        if (itemTypeId != "com.almworks.jira.structure:type-planning-task") throw StructureErrors.INVALID_PARAMETER.withMessage("Item type " + itemTypeId + " is not supported")
        val itemType = extensionService.structureItemTypes.getItemType(itemTypeId) ?: throw StructureErrors.INVALID_PARAMETER.withMessage("Item type " + itemTypeId + " is not found")
        val errors: ErrorCollection = SimpleErrorCollection()
        val response = RestValidateNewItemResponse()
        // A request without a "params" map yields an empty map here, and the method then returns a
        // response with no item, fields or errors.
        val defaultValues = adjustNewItemValues(values, errors)
        if (!defaultValues.isEmpty()) {
            // The cast relies on the id check above, which guarantees the registered type is the
            // planning task type.
            val item = (itemType as PlanningTaskItemType).readNewItemValues(defaultValues, errors)
            val fieldAccessor = fieldAccessorManager.getFieldAccessor(itemTypeId, item)
            val detailsItem = getDetailsItem(fieldAccessor)
            response.item = retainSummaryForDummyItem(detailsItem, values)
            response.fields = structureFieldManager.structureFields.map { field -> this.fieldToRest(field, fieldAccessor.config) }
            // Field errors are only set when present, so a valid request leaves fieldErrors unset
            // rather than empty.
            if (errors.hasAnyErrors()) response.fieldErrors = errors.errors
        }
        return response
    }

    @Throws(ErrorResponseException::class)
    private fun accessItem(itemType: String, id: Long): GenericItem {
        // A missing type and a non-generic type both lead to the same 400 response.
        val type = extensionService.structureItemTypes.getItemType(itemType) as? GenericItemType ?: throw ErrorResponseException(badRequest("item type is not supported"))
        val itemId = ItemIdentity.longId(itemType, id)
        val genericItem = type.accessItem(itemId)
        if (genericItem == null || !type.isVisible(genericItem, StructureAuth.getUser())) throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemId).withMessage(itemId.toString() + " is not found or not accessible")
        return genericItem
    }

    // fills in project, issue type and summary defaults; empty map if no params were sent
    private fun adjustNewItemValues(values: Map<String, Any>, errors: ErrorCollection): Map<String, Any> {
        // An unchecked cast: only the outer value is checked to be a Map, and its keys and values
        // are taken as given.
        val params = values.get(PARAMS) as? Map<String, Any> ?: return mapOf()
        val projectId = parseIntOrDefault(params.get("project"), -1)
        val issueTypeId = parseIntOrDefault(params.get("issuetype"), -1)
        val project = getProjectOrDefault(projectId)
        // A missing project is fatal and throws, while a missing issue type below is only recorded
        // in errors so that the preview can still be built.
        if (project == null) throw StructureErrors.INVALID_PARAMETER.withLocalizedMessage("s.w.planning-task.no-project")
        val issueType = getIssueTypeOrDefault(project, issueTypeId)
        if (issueType == null) errors.addError("issuetype", myHelper.i18n.getText("s.w.planning-task.project.no-issue-types", project.key))
        val adjustedParams = params.toMutableMap()
        adjustedParams.put("project", project.id.toInt())
        // If the project has no non-subtask issue types, -1 is stored so that readNewItemValues
        // still finds an integer.
        adjustedParams.put("issuetype", issueType?.id?.let { Integer.parseInt(it) } ?: -1)
        val adjustedValues = values.toMutableMap()
        // The "*" placeholder is added only when the key is absent; an explicit value, even an
        // empty one, is kept.
        if (!values.containsKey(SUMMARY)) adjustedValues.put(SUMMARY, SUMMARY_PLUG)
        adjustedValues.put(PARAMS, adjustedParams)
        return adjustedValues
    }

    // Accepts only Int or a numeric String. For example, 7 gives 7 and "10001" gives 10001, while
    // "abc", a Long, a Double or null give the default.
    private fun parseIntOrDefault(param: Any?, default: Int = -1): Int = when (param) {
        is Int -> param
        is String -> param.toIntOrNull() ?: default
        else -> default
    }

    // Returns the project with the given id if the user can view it, otherwise the first viewable
    // project. An id of -1 therefore selects the first project. The result is null when the lookup
    // outcome is invalid or no project is visible.
    private fun getProjectOrDefault(projectId: Int): Project? {
        val visibleProjects = projectService.getAllProjectsForAction(StructureAuth.getUser(), ProjectAction.VIEW_PROJECT)
        if (visibleProjects.isValid) {
            if (visibleProjects.get().isEmpty()) return null
            val projectIdLong = projectId.toLong()
            // get() is called again on each use, but all three calls read the same outcome.
            return visibleProjects.get().firstOrNull { it.id == projectIdLong } ?: visibleProjects.get().first()
        }
        return null
    }

    private fun getIssueTypeOrDefault(project: Project, issueTypeId: Int): IssueType? {
        // Sorting compares ids as strings, so "10001" comes before "3"; that sort decides which
        // type is the default.
        val issueTypes = issueTypeSchemeManager.getNonSubTaskIssueTypesForProject(project).sortedWith(Comparator.comparing<IssueType, String> { it.id })
        if (issueTypes.isEmpty()) return null
        val issueTypeIdStr = issueTypeId.toString()
        // An unknown or -1 id falls back to the first type in that string order.
        return issueTypes.firstOrNull { it.id == issueTypeIdStr } ?: issueTypes.first()
    }

    private fun retainSummaryForDummyItem(detailsItem: RestGenericItem, values: Map<String, Any>): RestGenericItem {
        // the details value of the summary may be the "*" placeholder added for validation,
        // so the response keeps the summary exactly as it was sent
        detailsItem.summary = values.get(SUMMARY) as? String
        // Returns the same instance it was given, with its summary changed in place.
        return detailsItem
    }

    // Builds the REST item from the accessor: summary always, description only when the config
    // shows it, then one entry per visible structure field in the item's parameters.
    private fun getDetailsItem(fieldAccessor: com.almworks.jira.structure.generic.GenericItemFieldAccessor): RestGenericItem {
        val genericItem = fieldAccessor.item
        val detailsItem = RestGenericItem()
        val summaryField = knownStructureFields.summaryField
        detailsItem.summary = getItemDetailsValue(fieldAccessor, summaryField).toString()
        if (fieldAccessor.config.isFieldVisible(knownStructureFields.descriptionField)) {
            val descriptionField = knownStructureFields.descriptionField
            val description = getItemDetailsValue(fieldAccessor, descriptionField)
            if (description != null) {
                val s = description.toString()
                detailsItem.description = s
                detailsItem.descriptionHtml = renderWikiMarkup(s)
            }
        }
        // Parameter keys with no matching structure field are skipped by the continue below.
        val fields = com.almworks.jira.structure.generic.GenericItemFieldsUtil.extractFieldsMap(genericItem.getParameters())
        for (key in fields.keys) {
            val field = structureFieldManager.getStructureField(key) ?: continue
            if (fieldAccessor.config.isFieldVisible(field)) {
                val editorValue = getItemDetailsValue(fieldAccessor, field)
                detailsItem.params.put(key, editorValue)
                // Wiki-rendered fields get a sibling key with an "Html" suffix; for example,
                // "notes" also produces "notesHtml".
                if ("atlassian-wiki-renderer" == field.getProperties().getRendererType()) {
                    detailsItem.params.put(key + "Html", renderWikiMarkup(if (editorValue == null) null else editorValue.toString()))
                }
            }
        }
        // color and icon class are top-level parameters, not fields, so they are copied straight into "params"
        if (genericItem.getParameters().containsKey(COLOR)) detailsItem.params.put(COLOR, genericItem.getParameters().get(COLOR))
        // Copied only when the key exists, so an item without an icon class has no "iconClass"
        // entry at all.
        if (genericItem.getParameters().containsKey(ICON_CLASS)) detailsItem.params.put(ICON_CLASS, genericItem.getParameters().get(ICON_CLASS))
        return detailsItem
    }

    private fun renderWikiMarkup(markupValue: String?): String {
        // The elvis covers both a missing renderer and a render call that returns null, and in
        // either case the raw text is HTML-encoded.
        return rendererPlugin?.render(markupValue, null) ?: Util.htmlEncode(markupValue)
    }

    // Reads the raw value, validates it against the accessor's config, and converts the validated
    // value to the form the details editor expects.
    private fun <T> getItemDetailsValue(fieldAccessor: GenericItemFieldAccessor, field: StructureField<T>): Any? {
        val value = fieldAccessor.getFieldValue(field)
        val response = field.getType().validateWithConfig(value, field, fieldAccessor.getConfig())
        return field.getType().getDetailsEditorValue(response.value)
    }

    // Looks up the field's option source from its config spec for the current user, then builds
    // the REST description.
    private fun <T> fieldToRest(field: StructureField<T>, config: StructureFieldConfig): RestStructureField =
        optionSourceService.getOptionSource(config.getOptionSourceSpec(field), StructureAuth.getUser(), false, false).let { optionSource ->
            RestStructureField.from(field , optionSource, config)
            }

    // Keys of the item parameter map that this resource reads and writes; SUMMARY_PLUG is the
    // summary put in when validation input has none.
    private companion object {
        @Deprecated("""use {@link PlanningTaskItemType#COLOR_PARAM}""")
        const val COLOR = "color"
        @Deprecated("""use {@link PlanningTaskItemType#ICON_CLASS_PARAM}""")
        const val ICON_CLASS = "iconClass"
        @Deprecated("")
        const val PARAMS = "params"

        @Deprecated("""use {@link PlanningTaskItemType#SUMMARY_PLUG}""")
        const val SUMMARY_PLUG = "*"
        @Deprecated("")
        const val SUMMARY = "summary"
    }

}
