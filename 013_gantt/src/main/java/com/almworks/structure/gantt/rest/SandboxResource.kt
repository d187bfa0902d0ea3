/*
 * Exposes JSON REST endpoints under /sandbox for loading, listing, searching, creating, updating,
 * deleting and merging the sandboxes of a gantt chart. Every endpoint checks the license first,
 * then delegates to SandboxManager, and turns a thrown GanttException into an error object using
 * its rest error and status. Loading and deleting keep the per-gantt recently used list in
 * RecentIdManager in step. Creation and merge write records through SandboxHistoryManager keyed by
 * the current user. List results go through a private extension that works out the recent order,
 * edit permission and a relative date formatter once per call.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.exception.toRestError
import com.almworks.structure.gantt.gantt.getExistingGantt
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.license.GanttLicenseManager
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.rest.data.RestGanttErrorDto
import com.almworks.structure.gantt.rest.data.sandbox.RestSandboxCreateRequest
import com.almworks.structure.gantt.rest.data.sandbox.RestSandboxUpdateRequest
import com.almworks.structure.gantt.rest.data.sandbox.toRest
import com.almworks.structure.gantt.rest.data.sandbox.toRestArray
import com.almworks.structure.gantt.sandbox.HistoryItem
import com.almworks.structure.gantt.sandbox.Sandbox
import com.almworks.structure.gantt.sandbox.SandboxHistoryManager
import com.almworks.structure.gantt.sandbox.SandboxManager
import com.almworks.structure.gantt.sandbox.SandboxPermission
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.settings.RecentEntityType
import com.almworks.structure.gantt.settings.RecentIdManager
import com.atlassian.jira.datetime.DateTimeFormatterFactory
import com.atlassian.jira.datetime.DateTimeStyle
import com.atlassian.sal.api.user.UserManager
import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.DELETE
import javax.ws.rs.GET
import javax.ws.rs.POST
import javax.ws.rs.PUT
import javax.ws.rs.Path
import javax.ws.rs.PathParam
import javax.ws.rs.Produces
import javax.ws.rs.QueryParam
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response
import kotlin.math.max

@Path("/sandbox")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class SandboxResource @Inject constructor(ganttManager: GanttManager, helper: StructurePluginHelper,
                                          licenseManager: GanttLicenseManager, private val manager: SandboxManager,
                                          private val historyManager: SandboxHistoryManager, private val userManager: UserManager,
                                          private val recentIdManager: RecentIdManager, private val darkFeatures: GanttDarkFeatures,
                                          private val dateTimeFormatterFactory: DateTimeFormatterFactory) :
        AbstractGanttResource(helper, licenseManager) {

    private val ganttManager: GanttManager = ganttManager

    @GET
    @Path("/{id}")
    fun getData(@PathParam("id") sandboxId: Long): Response {
        // Runs before the try, so anything it throws is not mapped by the GanttException handler
        // below.
        checkLicensed()
        return try {
            val sandbox = manager.load(sandboxId)
            val ganttId = sandbox.originalGanttId
            // Marks the sandbox as recently used under the key of the gantt it was made from.
            recentIdManager.makeRecent(sandboxId, RecentSandboxType(ganttId))
            // The single sandbox is wrapped in a list so it shares the list extension's recency
            // and permission handling.
            ok(listOf(sandbox).toRest(ganttId))
        } catch (e: GanttException) {
            errorObject(e.toRestError(), e.status)
        }
    }

    @DELETE
    @Path("/{id}")
    fun delete(@PathParam("id") sandboxId: Long): Response {
        checkLicensed()
        return try {
            // The removed sandbox is returned, so its originalGanttId is still available for
            // dropping it from the recent list.
            val sandbox = manager.remove(sandboxId)
            recentIdManager.removeRecent(sandbox.id, RecentSandboxType(sandbox.originalGanttId))
            ok(sandbox.id)
        } catch (e: GanttException) {
            errorObject(e.toRestError(), e.status)
        }
    }

    @GET
    @Path("/{ganttId}/list")
    fun listSandboxes(@PathParam("ganttId") ganttId: Long): Response {
        checkLicensed()
        return try {
            ok(manager.list(ganttId).toRest(ganttId))
        } catch (e: GanttException) {
            errorObject(e.toRestError(), e.status)
        }
    }

    @GET
    @Path("/list")
    fun search(@QueryParam("structureId") structureId: Long): Response {
        checkLicensed()
        return try {
            // Turns the Optional into a nullable id, so a structure with no main gantt takes the
            // 404 branch instead of throwing.
            val ganttId = ganttManager.getMainGantt(structureId).map { it.id }.orElseGet { null }
            if (ganttId == null) {
                Response.status(Response.Status.NOT_FOUND).entity(myHelper.i18n.getText("s.gantt.for-structure.not-found", structureId)).build()
            } else {
                // Maps each sandbox through the imported per-item toRest, not the private list
                // extension used by the other listings.
                ok(manager.list(ganttId).map { toRest(it) })
            }
        } catch (e: GanttException) {
            errorObject(e.toRestError(), e.status)
        }
    }

    @POST
    @Path("/")
    fun create(request: RestSandboxCreateRequest): Response {
        checkLicensed()
        val ganttId = request.ganttId
        return try {
            // validateGantt yields null when the gantt exists, so the elvis block runs only for a
            // valid gantt and otherwise its error response is returned.
            validateGantt(ganttId)
                    ?: run {
                        // The name is trimmed before storing, so "  Plan A " is saved as "Plan A".
                        val sandboxId = manager.create(ganttId, request.name.trim(), request.description)
                        val creator = StructureAuth.getUserKey()
                        if (creator == null) {
                            logger.debug { "Creator is empty: ganttId: ${request.ganttId}" }
                            errorResponse("s.gantt.sandbox.creator.empty", ganttId)
                        } else {
                            // A history record is written only when a user key is present.
                            historyManager.create(sandboxId, creator)
                            ok(sandboxId)
                        }
                    }
        } catch (e: GanttException) {
            errorObject(e.toRestError(), e.status)
        }
    }

    /**
     * The same id serves as the i18n message argument and as the gantt id used to look up the
     * structure for the error body.
     */
    private fun errorResponse(messageI18nKey: String, args: Long) =
            RestGanttErrorDto.errorResponse(Result.fail<Any>(myHelper.i18n.getText(messageI18nKey, args)),
                    getStructureId(args))

    private fun getStructureId(ganttId: Long): Long = ganttManager.getExistingGantt(ganttId).structureId

    private fun validateGantt(ganttId: Long) =
            if (!ganttManager.getGantt(ganttId).isPresent) {
                errorResponse("s.gantt.sandbox.gantt.invalid", ganttId)
            } else {
                null
            }

    @PUT
    @Path("/{id}")
    fun update(@PathParam("id") sandboxId: Long, request: RestSandboxUpdateRequest): Response {
        checkLicensed()
        return try {
            val sandbox = manager.update(sandboxId, request.name.trim(), request.description)
            ok(sandbox.id)
        } catch (e: GanttException) {
            errorObject(e.toRestError(), e.status)
        }
    }

    @POST
    @Path("/{id}/merge")
    fun merge(@PathParam("id") sandboxId: Long): Response {
        checkLicensed()
        return try {
            val userKey = StructureAuth.getUserKey()
            if (userKey == null) {
                logger.debug { "UserKey is absent. SandboxId: $sandboxId" }
                errorResponse("s.gantt.sandbox.merge.invalid.permission.text", sandboxId)
            } else {
                val sandbox = manager.load(sandboxId)
                // load resolves the sandbox, and any GanttException it throws is mapped below. The
                // merge is then recorded as a history item for the current user, and the response
                // has no body.
                historyManager.append(sandbox.id, HistoryItem.Merge(userKey))
                noContent()
            }
        } catch (e: GanttException) {
            errorObject(e.toRestError(), e.status)
        }
    }

    private fun List<Sandbox>.toRest(ganttId: Long): List<Array<Any?>> {
        // Read once, and each sandbox's position in this list becomes its recentIndex.
        val recentIds = recentIdManager.getRecent(RecentSandboxType(ganttId))

        // Edit permission is checked per gantt, so every sandbox in the result gets the same
        // editable flag.
        val sandboxPermission = manager.isAccessible(ganttId, SandboxPermission.EDIT)
        val dateTimeFormatter = dateTimeFormatterFactory.formatter().forLoggedInUser().withStyle(DateTimeStyle.RELATIVE_WITHOUT_TIME)
        // indexOf returns -1 for sandboxes that are not recent. For example, with recent ids [7,
        // 3], sandbox 3 gets index 1 and sandbox 5 gets -1.
        return this.map { toRestArray(userManager, sandbox = it, recentIndex = recentIds.indexOf(it.id), editable = sandboxPermission,
                formatter = dateTimeFormatter) }
    }

    /**
     * An inner class, so it can read darkFeatures. Each gantt gets its own recent list, e.g. gantt
     * 42 uses the key "sandbox.42".
     */
    private inner class RecentSandboxType(ganttId: Long) : RecentEntityType {
        override val entityKey: String = "sandbox.$ganttId"
        override val entityName: String = "sandbox"
        /**
         * Clamped to at least 1, so a configured value of 0 or below still keeps one recent
         * sandbox.
         */
        override val maxEntities: Int = max(1, darkFeatures.maxRecentSandboxes)
    }
}
