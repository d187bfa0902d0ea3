/*
 * Serves the REST endpoints of a CFD gadget. getMeta checks a parameter request and returns the
 * resolved structures, the current user and any field errors. validate rebuilds the same request
 * from query parameters, runs getMeta and answers with an empty 200 or a 400 holding the errors. A
 * response counts as valid only while its errors stay null, because addError creates the
 * collection on the first error.
 */
package com.almworks.cfd.rest

import com.almworks.cfd.rest.data.RestCFDFeatureStatus
import com.almworks.cfd.rest.data.RestCfdGadgetMetaResponse
import com.almworks.cfd.rest.data.RestCfdGadgetParametersRequest
import com.almworks.cfd.util.isCfdEnabled
import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.error.StructureException
import com.almworks.jira.structure.api.permissions.PermissionLevel
import com.almworks.jira.structure.api.rest.RestAttributeSpec
import com.almworks.jira.structure.api.structure.StructureManager
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.structure.commons.rest.AbstractResource
import com.almworks.structure.commons.rest.InvalidDataException
import com.almworks.structure.commons.rest.RestEmpty
import com.almworks.structure.commons.rest.data.RestStructure
import com.almworks.structure.commons.rest.data.RestUser
import com.almworks.structure.commons.rest.util.ErrorCollection
import com.atlassian.jira.config.ConstantsManager
import com.atlassian.plugins.rest.common.security.AnonymousAllowed

import java.util.TimeZone

import javax.ws.rs.Consumes
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/gadget")
@Produces(MediaType.APPLICATION_JSON)
@AnonymousAllowed
class CfdGadgetResource(
        helper: StructurePluginHelper,
        private val structureManager: StructureManager,
        private val constantsManager: ConstantsManager
) : AbstractResource(helper) {

    /**
     * JSON mapper that validate uses to turn the attribute-spec query parameters, sent as JSON
     * text, into RestAttributeSpec objects.
     */
    private val mapper = StructureUtil.defaultMapper()

    @Path("/meta")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    fun getMeta(request: RestCfdGadgetParametersRequest): RestCfdGadgetMetaResponse {
        // Each check below keeps going after a failure, so one call reports every problem; only
        // the disabled-feature case stops early.
        val r = RestCfdGadgetMetaResponse()
        // When the feature is off, one general error is returned and no parameter is checked, so
        // validate answers with a 400.
        if (!isCfdEnabled()) {
            val errors = ErrorCollection()
            r.errors = errors
            errors.addGeneralError(StructureUtil.getTextInCurrentUserLocale("s.cfd.error.notEnabled"))
            return r
        }

        // The user is set before any check, so it is present even on responses that carry errors.
        r.loggedInUser = RestUser.buildRestUserForGadget(myHelper.user)
        try {
            // Needs at least VIEW permission; a StructureException becomes a field error that
            // includes the exception message, and scopeStructure stays unset.
            val structure = structureManager.getStructure(request.scopeStructureId, PermissionLevel.VIEW)
            r.scopeStructure = RestStructure.fromStructure(structure)
        } catch (e: StructureException) {
            addError(r, "scopeStructureId", StructureUtil.getTextInCurrentUserLocale("s.cfd.error.noScopeStructure", e.localizedMessage))
        }

        try {
            val structure = structureManager.getStructure(request.trainingStructureId, PermissionLevel.VIEW)
            r.trainingStructure = RestStructure.fromStructure(structure)
        } catch (e: StructureException) {
            addError(r, "trainingStructureId", StructureUtil.getTextInCurrentUserLocale("s.cfd.error.noTrainingStructure", e.localizedMessage))
        }

        // Only these two specs must be present; the appeared and work-started specs may be absent.
        if (request.teamAttributeSpec == null) {
            addError(r, "teamAttributeSpec", StructureUtil.getTextInCurrentUserLocale("s.cfd.error.noTeamAttribute"))
        }

        if (request.whenCompletedAttributeSpec == null) {
            addError(r, "whenCompletedAttributeSpec", StructureUtil.getTextInCurrentUserLocale("s.cfd.error.noCompletionAttribute"))
        }

        try {
            // Called only to test the format, so the timestamp is dropped; a null or blank date
            // passes because parseDate returns null for it.
            parseDate(request.targetDate, TimeZone.getDefault())
        } catch (e: InvalidDataException) {
            addError(r, "targetDate", StructureUtil.getTextInCurrentUserLocale("s.cfd.error.targetDateFormat"))
        }

        // Bounds are inclusive: 0 and 100 pass, while -1 or 101 add an error; a missing threshold
        // is not checked.
        request.ignoreThreshold?.let { if (it < 0 || it > 100) addError(r, "ignoreThreshold", StructureUtil.getTextInCurrentUserLocale("s.cfd.error.ignoreThreshold")) }

        // If no type ids come back, the set is empty and every listed type is then reported as
        // unknown.
        val existingTypeIds = constantsManager.allIssueTypeIds?.toSet() ?: setOf()
        checkIssueTypes(request.estimationIssueTypes, existingTypeIds, "estimationIssueTypes", r)
        checkIssueTypes(request.scopeIssueTypes, existingTypeIds, "scopeIssueTypes", r)

        // The error is attached to the scope field; for example, estimation [1, 2] and scope [2,
        // 3] share 2 and fail.
        if (hasIntersection(request.estimationIssueTypes, request.scopeIssueTypes)) {
            addError(r, "scopeIssueTypes", StructureUtil.getTextInCurrentUserLocale("s.cfd.error.intersectingTypes"))
        }

        return r
    }

    /**
     * Returns true when any element of list2 also appears in list1; a null or empty list on either
     * side gives false.
     */
    private fun hasIntersection(list1: List<String>?, list2: List<String>?): Boolean {
        val set = hashSetOf<String>()
        list1?.let { set.addAll(it) }
        if (set.isEmpty())
            return false
        if (list2 == null)
            return false
        for (s in list2) {
            if (set.contains(s))
                return true
        }
        return false
    }

    /**
     * An absent or empty list adds one error under a key built from the field name. Otherwise each
     * id missing from existingTypeIds adds its own error, so two unknown ids give two entries for
     * the same field.
     */
    private fun checkIssueTypes(issueTypes: List<String>?, existingTypeIds: Set<String>, fieldName: String, r: RestCfdGadgetMetaResponse) {
        if (issueTypes == null || issueTypes.isEmpty()) {
            addError(r, fieldName, StructureUtil.getTextInCurrentUserLocale("s.cfd.error.noTypes.+$fieldName"))
        } else {
            for (issueType in issueTypes) {
                if (!existingTypeIds.contains(issueType)) {
                    addError(r, fieldName, StructureUtil.getTextInCurrentUserLocale("s.cfd.error.unknownType", issueType))
                }
            }
        }
    }

    /**
     * Creates the ErrorCollection on the first error, which lets callers treat null errors as
     * success; a null message adds nothing.
     */
    private fun addError(r: RestCfdGadgetMetaResponse, fieldId: String, errorMessage: String?) {
        errorMessage?.let {
            if (r.errors == null) r.errors = ErrorCollection()
            r.errors!!.addFieldError(fieldId, errorMessage)
        }
    }

    @Path("/validate")
    @GET
    @Consumes(MediaType.APPLICATION_JSON, MediaType.APPLICATION_FORM_URLENCODED)
    fun validate(
            @QueryParam("scopeStructureId") scopeStructureId: Long?,
            @QueryParam("trainingStructureId") trainingStructureId: Long?,
            @QueryParam("trainingPeriod") trainingPeriod: Int?,
            @QueryParam("estimationIssueTypes") estimationIssueTypes: List<String>?,
            @QueryParam("scopeIssueTypes") scopeIssueTypes: List<String>?,
            @QueryParam("teamAttributeSpec") teamAttributeSpec: String?,
            @QueryParam("targetDate") targetDate: String?,
            @QueryParam("whenAppearedAttributeSpec") whenAppearedAttributeSpec: String?,
            @QueryParam("whenWorkStartedAttributeSpec") whenWorkStartedAttributeSpec: String?,
            @QueryParam("whenCompletedAttributeSpec") whenCompletedAttributeSpec: String?,
            @QueryParam("ignoreThreshold") ignoreThreshold: Int?
    ): Response {
        // Copies the query parameters into a request object so the same checks as getMeta apply;
        // the four attribute specs arrive as JSON strings and are parsed with mapper.
        val request = RestCfdGadgetParametersRequest()
        request.scopeStructureId = scopeStructureId
        request.trainingStructureId = trainingStructureId
        request.teamAttributeSpec = StructureUtil.fromJson(teamAttributeSpec, RestAttributeSpec::class.java, mapper) as RestAttributeSpec?
        request.targetDate = targetDate
        request.whenAppearedAttributeSpec = StructureUtil.fromJson(whenAppearedAttributeSpec, RestAttributeSpec::class.java, mapper) as RestAttributeSpec?
        request.whenWorkStartedAttributeSpec = StructureUtil.fromJson(whenWorkStartedAttributeSpec, RestAttributeSpec::class.java, mapper) as RestAttributeSpec?
        request.whenCompletedAttributeSpec = StructureUtil.fromJson(whenCompletedAttributeSpec, RestAttributeSpec::class.java, mapper) as RestAttributeSpec?
        request.estimationIssueTypes = estimationIssueTypes
        request.scopeIssueTypes = scopeIssueTypes
        request.ignoreThreshold = ignoreThreshold

        val r = getMeta(request)
        val errors = r.errors

        // No errors gives 200 with an empty body; otherwise the reply is 400 with the collected
        // errors.
        return if (errors == null) {
            AbstractResource.ok(RestEmpty.EMPTY)
        } else {
            AbstractResource.badRequestWithEntity(errors)
        }
    }

    @Path("/status")
    @GET
    fun getStatus(): RestCFDFeatureStatus {
        // Returns a new status object whose only set field is the current result of isCfdEnabled.
        return RestCFDFeatureStatus().apply { enabled = isCfdEnabled() }
    }

}
