/*
 * Reads, edits and validates artificial tasks. These are stored as generic Structure items:
 * project, issue type, name and description are kept as item fields, and every other value is kept
 * in a JSON "storedValues" parameter. Reading checks access through getGenericItem, merges the
 * stored JSON with those item fields and replaces invalid values. An update loads the current
 * values with any requested project already applied, writes each field request onto one shared
 * ArtificialTaskValues object, then checks project, issue type and name. It also runs Jira's
 * issue-creation validation on parameters built from those values, without creating an issue.
 * Errors for ignored custom field types are filtered out, and the item is saved only when no error
 * remains.
 */
package com.almworks.jira.structure.art

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.item.generic.GenericItem
import com.almworks.jira.structure.api.item.generic.GenericItemManager
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.art.storage.ATCustomFieldKey
import com.almworks.jira.structure.art.storage.ATFieldKey
import com.almworks.jira.structure.art.storage.ATSystemFieldKey
import com.almworks.jira.structure.art.storage.ArtificialTaskStoredValuesSerializer
import com.almworks.jira.structure.art.storage.overrideValues
import com.almworks.jira.structure.extension.item.artificialProjectId
import com.almworks.jira.structure.extension.item.issueTypeId
import com.almworks.jira.structure.rest.v2.takeDate
import com.almworks.jira.structure.rest.v2.takeDateTime
import com.almworks.jira.structure.rest.v2.takeLong
import com.almworks.jira.structure.rest.v2.takeLongArray
import com.almworks.jira.structure.rest.v2.takeString
import com.almworks.jira.structure.rest.v2.takeStringList
import com.almworks.jira.structure.rest.v2.TakeError
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.util.JiraFieldUtils
import com.atlassian.application.api.ApplicationKey
import com.atlassian.jira.bc.issue.IssueService
import com.atlassian.jira.bc.project.ProjectService
import com.atlassian.jira.bc.project.component.ProjectComponentManager
import com.atlassian.jira.component.ComponentAccessor
import com.atlassian.jira.config.IssueTypeService
import com.atlassian.jira.datetime.DateTimeFormatter
import com.atlassian.jira.datetime.DateTimeFormatterFactory
import com.atlassian.jira.datetime.DateTimeStyle
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.issue.IssueInputParameters
import com.atlassian.jira.issue.customfields.CustomFieldType
import com.atlassian.jira.issue.customfields.TextCustomFieldType
import com.atlassian.jira.issue.customfields.impl.DateCFType
import com.atlassian.jira.issue.customfields.impl.DateTimeCFType
import com.atlassian.jira.issue.customfields.impl.FieldValidationException
import com.atlassian.jira.issue.customfields.impl.LabelsCFType
import com.atlassian.jira.issue.customfields.impl.NumberCFType
import com.atlassian.jira.issue.customfields.impl.UserCFType
import com.atlassian.jira.issue.customfields.impl.VersionCFType
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.fields.FieldManager
import com.atlassian.jira.issue.fields.config.manager.PrioritySchemeManager
import com.atlassian.jira.issue.fields.screen.FieldScreenManager
import com.atlassian.jira.license.JiraLicenseManager
import com.atlassian.jira.permission.ProjectPermissions
import com.atlassian.jira.project.Project
import com.atlassian.jira.project.version.VersionManager
import com.atlassian.jira.security.PermissionManager
import com.atlassian.jira.timezone.TimeZoneManager
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.jira.user.util.UserManager
import com.atlassian.jira.util.ErrorCollection
import com.atlassian.jira.util.JiraDurationUtils
import com.atlassian.jira.util.SimpleErrorCollection
import com.atlassian.plugin.PluginAccessor
import java.lang.reflect.InvocationTargetException
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.Date

/**
 * Every public entry point resolves the item through getGenericItem before reading values, so a
 * missing, hidden or ownerless item fails with a Structure error before any field is touched.
 */
class ArtificialTaskManagerImpl(private val genericItemManager: GenericItemManager,
                                private val structureManager: StructureManager,
                                private val helper: StructurePluginHelper,
                                private val projectService: ProjectService,
                                private val issueService: IssueService,
                                internal val issueTypeService: IssueTypeService,
                                private val durationHelper: DurationHelper,
                                private val timeZoneManager: TimeZoneManager,
                                private val dateTimeFormatterFactory: DateTimeFormatterFactory,
                                internal val fieldManager: FieldManager,
                                private val customFieldManager: CustomFieldManager,
                                internal val prioritySchemeManager: PrioritySchemeManager,
                                internal val userManager: UserManager,
                                private val fieldScreenManager: FieldScreenManager,
                                private val pluginAccessor: PluginAccessor,
                                private val jiraLicenseManager: JiraLicenseManager,
                                private val permissionManager: PermissionManager,
                                internal val versionManager: VersionManager,
                                internal val projectComponentManager: ProjectComponentManager) : ArtificialTaskManager {

    // Looked up from ComponentAccessor once, when the manager is built, and used only by
    // format(Duration) to turn milliseconds into duration text.
    private val durationUtils = ComponentAccessor.getComponent(JiraDurationUtils::class.java)

    // Only visibility is checked here because forUpdate is false, so reading a task needs no edit
    // permission on its structure; the structure id comes from the same lookup as the values.
    override fun getTask(id: Long): ArtificialTask {
        val structureId = getGenericItem(id.toItemIdentity(), false).second
        return ArtificialTask(structureId, getTaskFields(id))
    }

    // Builds the effective values in a fixed order: stored JSON plus item fields, then the
    // optional project override, then overrideInvalidValues. Because of this order, the
    // invalid-value pass sees the overriding project id rather than the stored one.
    private fun getTaskFields(id: Long, overrideProjectId: Long? = null): ArtificialTaskValues {
        val item = getGenericItem(id.toItemIdentity(), false).first
        val rawFields = getRawStoredFieldValues(item)
        val overridenProjectValues = overrideProjectId(rawFields, overrideProjectId)
        val taskValues = ArtificialTaskValues(overridenProjectValues)
        overrideInvalidValues(taskValues)
        return taskValues
    }

    // Converts Jira's issue input parameters into update requests and then takes the same path as
    // the list-based overload.
    override fun updateTask(id: Long, iip: IssueInputParameters): ErrorCollection {
        val converter = IssueInputParameterConverter()
        val updateRequest = converter.convertToUpdateRequest(iip)
        return updateTask(id, updateRequest)
    }

    // Loads the item with an edit-permission check, applies all requests, validates the result and
    // saves only when no error remains after filtering. The returned collection holds the filtered
    // errors, and it is empty when the update was stored.
    override fun updateTask(id: Long, request: List<UpdateTaskRequest>): ErrorCollection {
        val identity: ItemIdentity = id.toItemIdentity()
        val item: GenericItem = getGenericItem(identity, true).first
        // The first project request that is not a delete wins. takeProjectId turns zero, negative
        // or missing values into null, so a value of 0 leaves the stored project in place while
        // the values are loaded.
        val projectIdInRequest: Long? = request.firstOrNull {
            (it.field == "project" && it.delete != true)
        }?.value?.takeProjectId()
        val systemFields: ArtificialTaskValues = getTaskFields(id, projectIdInRequest)
        val errors: ErrorCollection = SimpleErrorCollection()
        // Requests are applied in list order onto the same values object, so a later request for a
        // field overwrites an earlier one. A project change may also replace the issue type (see
        // updateField), and a later issue type request then overrides that choice.
        request.forEach { (field, value, delete) ->
            try {
                // Field names that ATFieldKey.of cannot map are skipped without an error.
                ATFieldKey.of(field)?.let {
                    updateField(it, value, delete == true, systemFields, errors)
                }
            } catch (e: TakeError) {
                // A conversion failure is recorded under the request's field name and the loop
                // continues, so the other fields are still checked. Other exceptions, such as the
                // GENERIC_ERROR thrown in updateField, are not caught here and leave this method.
                errors.addError(field, helper.i18n.getText(e.i18nKey, e.arg))
            } catch (e: FieldValidationException) {
                errors.addError(field, e.localizedMessage)
            }
        }
        // Validation runs on the combined result rather than per request, so rules that tie
        // project, issue type and name together see the final state.
        checkFields(systemFields, errors)
        val filteredErrors = filterErrors(errors)
        // Nothing is written while any error survives filtering, and the stored item then stays
        // unchanged.
        if (!filteredErrors.hasAnyErrors()) {
            val updated = GenericItem.copy(item).apply {
                // A null name is saved as an empty string.
                setName(systemFields.name ?: "")
                setDescription(systemFields.description)
                // Ids of zero or below are stored as a null parameter rather than as a number.
                setParameter("project", systemFields.projectId?.takeIf { it > 0 })
                setParameter("issueType", systemFields.issueTypeId?.takeIf { it > 0 })
                // All remaining values go back into the storedValues JSON, the same parameter that
                // getRawStoredFieldValues reads.
                setParameter("storedValues", serializer.toJson(systemFields.valuesForServer))
            }.build()
            genericItemManager.updateItem(identity, updated)
        }
        return filteredErrors
    }

    // Keeps an error only when iip holds a custom field value for its key with at least one
    // non-null, non-empty entry. Keys with no custom field value, including keys that are not
    // custom field ids, are removed, as are keys whose entries are all null or empty. Entries are
    // removed from the passed map itself.
    private fun removeFieldIsEmptyErrors(errors: MutableMap<String, String>, iip: IssueInputParameters) {
        errors.keys.removeIf {
            iip.getCustomFieldValue(it)?.all { it.isNullOrEmpty() } ?: true
        }
    }

    // Resolves an artificial item and its owning structure, and fails in a fixed order: not found,
    // not visible to the current user, no owning structure, and, for updates only, no EDIT access
    // to that structure. The first two cases raise the same error and message, so a caller cannot
    // tell an absent item from a hidden one.
    private fun getGenericItem(itemIdentity: ItemIdentity, forUpdate: Boolean): Pair<GenericItem, Long> {
        val item: GenericItem = genericItemManager.getItem(itemIdentity) ?: throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemIdentity)
                .withLocalizedMessage("s.artificial.edit.error.item-not-found")
        if (!genericItemManager.isVisible(item, StructureAuth.getUser()))
            throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemIdentity)
                    .withLocalizedMessage("s.artificial.edit.error.item-not-found")
        val structureId = item.owningStructure ?: throw StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.forItem(itemIdentity)
                .withLocalizedMessage("s.artificial.edit.error.no-structure")
        if (forUpdate && !structureManager.isAccessible(structureId, PermissionLevel.EDIT)) {
            throw StructureErrors.ITEM_EDIT_DENIED.forItem(itemIdentity).withLocalizedMessage("s.item.edit.error.no-edit-perm", structureId)
        }
        return Pair(item, structureId)
    }

    // A project counts as visible only when the helper reports it as structured for the current
    // user.
    private fun isProjectVisible(projectId: Long) = helper.isProjectStructuredForCurrentUser(projectService.getProjectById(projectId).project)

    // Starts from the deserialized storedValues map, which is empty when the parameter is absent
    // or not a string, and then overwrites the four keys kept as item fields. A missing project,
    // issue type or description is written as a null entry rather than left out, so all four keys
    // are always present in the result.
    private fun getRawStoredFieldValues(item: GenericItem): MutableMap<ATFieldKey, ArtificialTaskFieldValue?> {
        val storedValuesJson = item.parameters["storedValues"] as? String
        val fields: MutableMap<ATFieldKey, ArtificialTaskFieldValue?> = if (storedValuesJson != null) {
            serializer.fromJson(storedValuesJson).toMutableMap()
        } else {
            mutableMapOf()
        }
        val projectId = item.artificialProjectId()
        val issueTypeId = item.issueTypeId()
        fields[ATSystemFieldKey(ArtificialTaskField.PROJECT_ID)] = projectId?.let { LongValue(projectId) }
        fields[ATSystemFieldKey(ArtificialTaskField.ISSUETYPE_ID)] = issueTypeId?.let { LongValue(issueTypeId) }
        fields[ATSystemFieldKey(ArtificialTaskField.NAME)] = StringValue(item.name)
        fields[ATSystemFieldKey(ArtificialTaskField.DESCRIPTION)] = item.description?.let { StringValue(it) }
        return fields
    }

    // Property initializers run in declaration order during construction, so the serializer exists
    // before any method can be called. Its fromJson and toJson are the only paths this class uses
    // to read and write storedValues.
    private val serializer = ArtificialTaskStoredValuesSerializer(userManager)

    // Returns null for a null id, an unknown project, or a project that is not structured for the
    // current user; otherwise it returns the project itself.
    internal fun getProject(id: Long?): Project? {
        id?.let {
            projectService.getProjectById(it).project?.let { project ->
                if (helper.isProjectStructuredForCurrentUser(project)) return project
            }
        }
        return null
    }

    // The closure object receives both the values and this manager, and overrideValues works on
    // the same values instance, so the caller sees the changes.
    private fun overrideInvalidValues(values: ArtificialTaskValues) {
        overrideValues(ArtificialTaskManagerImplOverrideInvalidValuesClosure(values, this), values)
    }

    // Because apply returns its receiver, issueTypeId and projectId keep the stored ids even when
    // the issue type lookup or the project visibility check fails; a failure only adds an error.
    // validateIssueCreation then still runs whenever project, issue type and name are all
    // non-null, so its errors can appear alongside these.
    private fun checkFields(fields: ArtificialTaskValues, errors: ErrorCollection) {
        val issueTypeId = fields.issueTypeId?.apply {
            issueTypeService.getIssueType(StructureAuth.getUser(), this.toString()).getOr {
                errors.addError("issuetype", helper.i18n.getText("s.artificial.edit.error.issuetype-not-found"))
                null
            }
        }
        val projectId = fields.projectId?.apply {
            if (!isProjectVisible(this)) errors.addError("project", helper.i18n.getText("s.artificial.edit.error.project-not-found"))
        }
        if (fields.name == null) {
            errors.addError("project", helper.i18n.getText("s.artificial.edit.error.name-not-found"))
        }
        if (projectId != null && issueTypeId != null && fields.name != null) {
            validateIssueCreation(IssueInfo(projectId, issueTypeId.toString(), fields.name!!), fields, errors)
        }
    }

    // Builds IssueInputParameters that mirror the task and asks validateCreate whether the current
    // user could create an issue with these values; no issue is created. Problems found while
    // converting custom field values are added directly to errors. Jira's own errors are trimmed
    // by removeFieldIsEmptyErrors before they are merged.
    private fun validateIssueCreation(item: IssueInfo,
                                      systemFields: ArtificialTaskValues,
                                      errors: ErrorCollection) {
        val iip = issueService.newIssueInputParameters()
        iip.let {
            it.setProjectId(item.projectId)
            it.setIssueTypeId(item.issueTypeId)
            it.setSummary(item.summary)

            // Without a stored reporter, the current user is used as the reporter for the check.
            it.setReporterId(systemFields.reporterId?.username ?: StructureAuth.getUser()?.username)
            it.setAssigneeId(systemFields.assigneeId?.username)
            systemFields.affectedVersionIds?.apply { it.setAffectedVersionIds(*this.toTypedArray()) }
            systemFields.comment?.apply { it.setComment(this) }
            systemFields.componentIds?.apply { it.setComponentIds(*this.toTypedArray()) }
            // Durations, dates and date-times are turned into text by the format overloads below,
            // while time spent is passed as milliseconds.
            systemFields.duedate?.apply { format(this)?.run { it.setDueDate(this) } }
            systemFields.environment?.apply { it.setEnvironment(this) }
            systemFields.fixVersionIds?.apply { it.setFixVersionIds(*this.toTypedArray()) }
            systemFields.originalEstimate?.apply { format(this)?.run { it.setOriginalEstimate(this) } }
            systemFields.remainingEstimate?.apply { format(this)?.run { it.setRemainingEstimate(this) } }
            systemFields.priorityId?.apply { it.setPriorityId(this) }
            systemFields.resolutionDate?.apply { format(this)?.run { it.setResolutionDate(this) } }
            systemFields.resolutionId?.apply { it.setResolutionId(this) }
            systemFields.statusId?.apply { it.setStatusId(this) }
            systemFields.timeSpent?.apply { it.setTimeSpent(this.toMillis()) }

            systemFields.valuesForClient.forEach { (entry, fieldValue) ->
                // only custom field values are added here, system fields are set above
                if (entry is ATCustomFieldKey) {
                    val cfId = entry.customFieldId
                    val id = cfKey(cfId)
                    val customField = fieldManager.getCustomField(id)
                    val cfType = customField?.customFieldType
                    // Sprint fields are handled before the type switch. A value is added only when
                    // Agile is available, the project exists, the user may schedule issues in it
                    // and the field is on some screen; otherwise an error names the field.
                    // customField cannot be null in this branch because cfType was read from it,
                    // and a sprint id of zero or below is passed as null.
                    if (cfType != null && GreenHopperIntegration.isSprintField(cfType)) {
                        val project = projectService.getProjectById(item.projectId).project
                        when {
                            !isAgileAvailable() -> errors.addError(id, helper.i18n.getText("s.artificial.manager.error.disabled-agile", customField!!.name))
                            project == null || !haveEditSprintPermission(project) || !isFieldOnScreen(customField!!) -> errors.addError(id, helper.i18n.getText("s.artificial.manager.error.not-editable-field", customField!!.name))
                            else -> it.addCustomFieldValue(cfId, fieldValue?.asLong()?.takeIf { it > 0 }?.toString())
                        }
                    } else {
                        // Both adders are bound to iip and this field id; each call adds one value
                        // for the field, either as a single string or as a string array.
                        val addStringCustomFieldValue = ArtificialTaskManagerImplValidateIssueCreationAddClosure2x1(iip, cfId)
                        val addStringListCustomFieldValue = ArtificialTaskManagerImplValidateIssueCreationAddListClosure2x1(iip, cfId)
                        // A null value is added as a null string for every non-sprint custom
                        // field, before any type check.
                        if (fieldValue == null) {
                            addStringCustomFieldValue(null)
                        } else {
                            // Each supported type turns the stored value into the text form passed
                            // to iip. An unsupported type only adds an error, and no value is
                            // added for that field.
                            when (cfType) {
                                is NumberCFType -> addStringCustomFieldValue(fieldValue.asDouble().let { cfType.getStringFromSingularObject(it) })
                                is DateCFType -> addStringCustomFieldValue(fieldValue.asLocalDate()?.let { format(it) })
                                is DateTimeCFType -> addStringCustomFieldValue(fieldValue.asLocalDateTime()?.let { format(it) })
                                is TextCustomFieldType -> addStringCustomFieldValue(validateAndFillTextCustomFieldType(customField!!, fieldValue, errors, id, cfType))
                                is UserCFType -> addStringCustomFieldValue(fieldValue.asUser()?.username)
                                is VersionCFType -> { // might be MultiVersionCFType extending VersionCFType
                                    // Multi-version fields share the VersionCFType class, so the
                                    // type key decides between a list of version ids and a single
                                    // id.
                                    if (cfType.key == "com.atlassian.jira.plugin.system.customfieldtypes:multiversion")
                                        addStringListCustomFieldValue(fieldValue.asLongList()?.map { it.toString() }?.toTypedArray())
                                    else
                                        addStringCustomFieldValue(fieldValue.asLong()?.toString())
                                }
                                is LabelsCFType -> addStringListCustomFieldValue(fieldValue.asStringList()?.toTypedArray())
                                else -> errors.addError(id, helper.i18n.getText("s.artificial.manager.error.unsupported-customfield-type", cfType))
                            }
                        }
                    }
                }
            }
        }

        // The check runs as the current user, so that user's permissions and field configuration
        // decide the outcome.
        val issueValidationResult = issueService.validateCreate(StructureAuth.getUser(), iip)
        if (!issueValidationResult.isValid) {
            // Only Jira errors whose field has a non-empty custom field value in iip survive to be
            // merged.
            removeFieldIsEmptyErrors(issueValidationResult.errorCollection.errors, iip)
            errors.addErrorCollection(issueValidationResult.errorCollection)
        }
    }

    // plain text fields are limited in length and get an empty string instead of null
    private fun validateAndFillTextCustomFieldType(customField: CustomField,
                                                   fieldValue: ArtificialTaskFieldValue?,
                                                   errors: ErrorCollection,
                                                   id: String,
                                                   cfType: CustomFieldType<*, *>): String? {
        // Only the type with key TEXT_FIELD_CUSTOM_FIELD_KEY gets the length rule. The limit is
        // strict, so text whose length equals MAXIMUM_TEXT_LENGTH is already rejected. For that
        // type a rejected or null value becomes an empty string, while other text types pass the
        // text, or null, unchanged.
        return if (customField.customFieldType.key == TEXT_FIELD_CUSTOM_FIELD_KEY) {
            fieldValue?.asText()?.let {
                if (it.length < MAXIMUM_TEXT_LENGTH) {
                    it
                } else {
                    errors.addError(id, helper.i18n.getText("s.artificial.manager.error.customfield.text-field.max.length", cfType))
                    null
                }
            } ?: ""
        } else {
            fieldValue?.asText()
        }
    }

    // Formats the millisecond value with the fixed DURATION_LOCALE rather than the user's locale.
    private fun format(duration: Duration): String = duration.toMillis().run {
        JiraFieldUtils.formatDurationMillis(durationUtils, this, DURATION_LOCALE)
    }

    // A stored local date-time is placed in Jira's default time zone and then printed with the
    // logged-in user's date-time picker style.
    private fun format(dateTime: LocalDateTime): String {
        return formatter(DateTimeStyle.DATE_TIME_PICKER).format(Date.from(dateTime.atZone(defaultZoneId()).toInstant()))
    }

    // A date is taken as the start of that day in Jira's default zone and printed in the user's
    // date picker style.
    private fun format(date: LocalDate): String {
        return formatter(DateTimeStyle.DATE_PICKER).format(Date.from(date.atStartOfDay(defaultZoneId()).toInstant()))
    }

    private fun defaultZoneId(): ZoneId = timeZoneManager.defaultTimezone.toZoneId()

    // Applies one request to the shared values. A delete calls delete, a null value calls clear,
    // and any other value is converted by a take helper, which throws TakeError when the shape is
    // wrong. Zone lookups are lazy, so they run only for date-time fields, which convert using
    // both the user zone and the system zone.
    private fun updateField(field: ATFieldKey, value: Any?,
                            delete: Boolean, systemFields: ArtificialTaskValues,
                            errors: ErrorCollection) {
        val userZoneId by lazy { timeZoneManager.loggedInUserTimeZone.toZoneId() }
        val systemZoneId by lazy { timeZoneManager.defaultTimezone.toZoneId() }
        if (delete) systemFields.delete(field) else when {
            value == null -> systemFields.clear(field)
            field is ATSystemFieldKey -> {
                when (field.field) {
                    ArtificialTaskField.AFFECTED_VERSION_IDS -> systemFields.affectedVersionIds = value.takeLongArray()
                    ArtificialTaskField.ASSIGNEE_ID -> systemFields.assigneeId = value.takeUser()
                    ArtificialTaskField.COMMENT -> systemFields.comment = value.takeString()
                    ArtificialTaskField.CREATED -> systemFields.created = value.takeDateTime(userZoneId, systemZoneId)
                    ArtificialTaskField.COMPONENT_IDS -> systemFields.componentIds = value.takeLongArray()
                    ArtificialTaskField.CREATOR -> systemFields.creator = value.takeUser()
                    ArtificialTaskField.DUEDATE -> systemFields.duedate = value.takeDate()
                    ArtificialTaskField.ENVIRONMENT -> systemFields.environment = value.takeString()
                    ArtificialTaskField.FIX_VERSION_IDS -> systemFields.fixVersionIds = value.takeLongArray()
                    ArtificialTaskField.ORIGINAL_ESTIMATE -> fillDurationField(field.field.fieldId, value, ArtificialTaskManagerImplUpdateFieldClosure7(systemFields).setter, errors)
                    ArtificialTaskField.PRIORITY_ID -> systemFields.priorityId = value.takeString()
                    ArtificialTaskField.REPORTER_ID -> systemFields.reporterId = value.takeUser()
                    ArtificialTaskField.REMAINING_ESTIMATE -> fillDurationField(field.field.fieldId, value, ArtificialTaskManagerImplUpdateFieldClosure9(systemFields).setter, errors)
                    ArtificialTaskField.RESOLUTION_ID -> systemFields.resolutionId = value.takeString()
                    ArtificialTaskField.STATUS_ID -> systemFields.statusId = value.takeString()
                    ArtificialTaskField.TIMESPENT -> fillDurationField(field.field.fieldId, value, ArtificialTaskManagerImplUpdateFieldClosure12(systemFields).setter, errors)
                    ArtificialTaskField.UPDATED -> systemFields.updated = value.takeDateTime(userZoneId, systemZoneId)
                    ArtificialTaskField.LABELS -> systemFields.labels = value.takeStringList()
                    ArtificialTaskField.NAME -> systemFields.name = value.takeString()
                    ArtificialTaskField.DESCRIPTION -> systemFields.description = value.takeString()
                    ArtificialTaskField.PROJECT_ID -> {
                        val projectId = value.takeLong()
                        systemFields.projectId = projectId
                        // The new project keeps the current issue type only if the project offers
                        // it; otherwise the project's first type is chosen. For example, types
                        // 10001 and 10002 with a current type of 10005 give 10001. When no project
                        // is found the list is empty and the issue type is left alone.
                        val allowedIssueTypeIds = projectService.getProjectById(projectId)?.project
                            ?.issueTypes
                            ?.map { it.id.toLong() }
                            ?: emptyList()
                        if (allowedIssueTypeIds.isNotEmpty() && !allowedIssueTypeIds.contains(systemFields.issueTypeId)) {
                            systemFields.issueTypeId = allowedIssueTypeIds.first()
                        }
                    }
                    ArtificialTaskField.ISSUETYPE_ID -> systemFields.issueTypeId = value.takeLong()
                    else -> {
                    }
                }
            }
            // Custom fields are looked up by their customfield_ id. An unknown field or an
            // unsupported type throws a GENERIC_ERROR, which updateTask does not catch, so the
            // whole update stops.
            field is ATCustomFieldKey -> {
                val fieldId = "customfield_" + field.customFieldId
                val customField = fieldManager.getCustomField(fieldId)
                        ?: throw StructureErrors.GENERIC_ERROR.withLocalizedMessage("s.artificial.manager.error.not-found-custom-field", fieldId)
                val cfId = customField.idAsLong
                val type = customField.customFieldType
                when {
                    // Sprint is tested before the type checks. Numbers are parsed by the field
                    // type itself, which may throw FieldValidationException, and updateTask
                    // records that exception as a field error.
                    GreenHopperIntegration.isSprintField(type) -> systemFields.setLong(cfId, value.takeLong())
                    type is NumberCFType -> systemFields.setDouble(cfId, type.getSingularObjectFromString(value.takeString()))
                    type is DateCFType -> systemFields.setLocalDate(cfId, value.takeDate())
                    type is DateTimeCFType -> systemFields.setLocalDateTime(cfId, value.takeDateTime(userZoneId, systemZoneId))
                    type is TextCustomFieldType -> systemFields.setText(cfId, value.takeString())
                    type is UserCFType -> systemFields.setUser(cfId, value.takeUser())
                    type is VersionCFType -> { // might be MultiVersionCFType extending VersionCFType
                        if (type.key == "com.atlassian.jira.plugin.system.customfieldtypes:multiversion")
                            systemFields.setLongList(cfId, value.takeLongArray())
                        else
                            systemFields.setLong(cfId, value.takeLong())
                    }
                    type is LabelsCFType -> systemFields.setStringList(cfId, value.takeStringList())
                    else -> throw StructureErrors.GENERIC_ERROR.withLocalizedMessage("s.artificial.manager.error.unsupported-customfield-type", type.name)
                }
            }
        }
    }

    // Reads the value as a string and looks the user up by name; a null value or an unknown name
    // gives null.
    private fun Any?.takeUser(): ApplicationUser? = this?.let { it.takeString() }?.let(userManager::getUserByName)

    // Empty or missing text sets a zero duration instead of clearing the field. Other text is
    // parsed by durationHelper, and a parse error is added as it stands. An
    // InvocationTargetException from the setter becomes a wrong-format error that shows the parsed
    // value.
    private fun fillDurationField(field: String,
                                  value: Any?,
                                  set: (Duration) -> Unit,
                                  errors: ErrorCollection) {
        if ((if (value != null) value.takeString() else null).isNullOrEmpty()) {
            set(Duration.ZERO)
        } else (if (value != null) value.takeString() else null).let {
            durationHelper.parseDuration(it!!).let { durationParseResult ->
                if (durationParseResult is ParseResult.ParseError) {
                    errors.addError(field, durationParseResult.error)
                } else if (durationParseResult is ParseResult.Success) {
                    try {
                        set(durationParseResult.value)
                    } catch (e: InvocationTargetException) {
                        errors.addError(field, helper.i18n.getText("s.artificial.edit.error.wrong-duration-format", durationParseResult.value))
                    }
                }
            }
        }
    }

    // Zero and negative ids count as no project, so they never override the stored one.
    private fun Any?.takeProjectId(): Long? {
        val value = this?.let { it.takeLong() }
        return if (value != null && value > 0) value else null
    }


    // Builds a fresh collection that keeps the same reasons and copies each keyed error unless its
    // key names a custom field whose type key is in IGNORE_ERRORS_FOR_CF_TYPES. A general message
    // is dropped when that set is non-empty and the message, with a colon appended, starts with
    // the name of any custom field; the inner test does not use the set's elements.
    private fun filterErrors(errors: ErrorCollection): ErrorCollection {
        // errors for custom fields of ignored types are dropped
        val newErrorCollection = SimpleErrorCollection(ArrayList(), errors.reasons)
        errors.errors.forEach { entry ->
            val customField = fieldManager.getCustomField(entry.key)
            val cfType = customField?.customFieldType?.key
            if (!IGNORE_ERRORS_FOR_CF_TYPES.contains(cfType)) {
                newErrorCollection.addError(entry.key, entry.value)
            }
        }
        errors.errorMessages.forEach { errorMessage ->
            if (IGNORE_ERRORS_FOR_CF_TYPES.none {
                        customFieldManager.getCustomFieldObjects().any { cf -> "$errorMessage:".startsWith(cf.name) }
                    }) {
                newErrorCollection.addErrorMessage(errorMessage)
            }
        }
        return newErrorCollection
    }

    // Copies the map only when an override is given; otherwise the original map is returned.
    private fun overrideProjectId(map: Map<ATFieldKey, ArtificialTaskFieldValue?>, projectId: Long?): Map<ATFieldKey, ArtificialTaskFieldValue?> {
        val newMap = if (projectId != null) {
            map.toMutableMap().also { it[ATSystemFieldKey(ArtificialTaskField.PROJECT_ID)] = LongValue(projectId) }
        } else {
            map
        }
        return newMap
    }

    // Each plain id maps to a long item identity under the artificial item type.
    private fun Long.toItemIdentity(): ItemIdentity = ItemIdentity.longId("com.almworks.jira.structure:type-artificial", this)

    // Formatting follows the logged-in user's settings, in the given style.
    private fun formatter(style: DateTimeStyle): DateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(style)

    // Any field screen in the instance counts, not only the screens of the task's project.
    private fun isFieldOnScreen(field: CustomField) = fieldScreenManager.fieldScreens.any { it.containsField(field.id) }
    // Agile counts as available only when Jira Software is licensed and the Agile plugin is
    // enabled.
    private fun isAgileAvailable() = jiraLicenseManager.isLicensed(ApplicationKey.valueOf("jira-software")) && pluginAccessor.isPluginEnabled("com.pyxis.greenhopper.jira")
    // Setting a sprint value requires the Schedule Issues permission in the project for the
    // current user.
    private fun haveEditSprintPermission(project: Project) = permissionManager.hasPermission(ProjectPermissions.SCHEDULE_ISSUES, project, StructureAuth.getUser())

}
