/*
 * Adapts GreenHopper sprint services to the plugin's own Sprint model, and returns empty, null or
 * false instead of failing when those services or their internals cannot be reached. Some methods
 * go through GreenHopperAccessor.withOptionalService with a supplier, an unavailable fallback and
 * an action. Others fetch the greenhopper-sprint-service plugin module, walk its inner fields and
 * methods by name through getObjectField and callObjectMethod, then narrow the result with
 * castObject. Results end in convertSprint or convertSprints, which map GreenHopper sprints, Joda
 * dates and closed/future flags onto Sprint. Failures are reported through the shared companion
 * logger.
 */
package com.almworks.structure.commons.agile

import com.almworks.structure.commons.util.CommonHacks
import com.atlassian.greenhopper.service.ServiceOutcome
import com.atlassian.greenhopper.service.sprint.SprintIssueService
import com.atlassian.greenhopper.service.sprint.SprintService
import com.atlassian.jira.issue.Issue
import com.atlassian.jira.user.ApplicationUser
import java.time.Instant
import java.time.ZonedDateTime
import org.joda.time.DateTime
import org.slf4j.LoggerFactory

class SprintServicesWrapper {

    fun isAvailable(): Boolean = GreenHopperAccessor.withOptionalService(
            serviceSupplier = SprintServicesWrapperIsAvailableClosure(this),
            onUnavailableService = SprintServicesWrapperIsAvailableClosure2,
            action = SprintServicesWrapperIsAvailableClosure3
    )

    /**
     * Get sprint by ID from any rapid board
     */
    fun getSprint(id: Long): Sprint? {
        // Each step below stops with null as soon as a module, field, call result or cast is
        // missing, so a GreenHopper without these internals yields null rather than an error.
        val service = GreenHopperAccessor.getGhPluginModule("greenhopper-sprint-service") ?: return null
        val sprintManager = getObjectField(service, "sprintManager") ?: return null
        // The parameter type is passed before its value, in the same type-then-value order used
        // for getBooleanProperty below.
        val rawOutcome = callObjectMethod(sprintManager, "getSprint", Long::class.java, id)
                ?: return null
        val outcome = castObject(rawOutcome, ServiceOutcome::class.java) ?: return null
        val ghSprint = outcome.getGhOutcomeValue(SprintServicesWrapperGetSprintSprintClosure(id))
        return convertSprint(ghSprint)
    }

    /**
     * Get all sprints from all boards. There's no paging.
     */
    fun getAllSprints(): List<Sprint> {
        // This is the same lookup chain as getSprint(id), but every missing step ends in an empty
        // list.
        val service = GreenHopperAccessor.getGhPluginModule("greenhopper-sprint-service") ?: return emptyList()
        val sprintManager = getObjectField(service, "sprintManager") ?: return emptyList()
        val rawOutcome = callObjectMethod(sprintManager, "getAllSprints") ?: return emptyList()
        val outcome = castObject(rawOutcome, ServiceOutcome::class.java) ?: return emptyList()
        val ghSprints = outcome.getGhOutcomeValue(SprintServicesWrapperGetAllSprintsSprintsClosure)
        // convertSprints drops any element it cannot convert, so the result can be shorter than
        // GreenHopper's own list.
        return convertSprints(ghSprints)
    }

    fun getSprint(user: ApplicationUser?, id: Long): Sprint? {
        return GreenHopperAccessor.withOptionalService(
                serviceSupplier = SprintServicesWrapperGetSprintClosure(this),
                onUnavailableService = SprintServicesWrapperGetSprintClosure2,
                action = SprintServicesWrapperGetSprintClosure3(user, id, this)
        )
    }

    fun getSprints(user: ApplicationUser?, rapidView: Any?): List<Sprint> {
        return GreenHopperAccessor.withOptionalService(
                serviceSupplier = SprintServicesWrapperGetSprintsClosure(this),
                onUnavailableService = SprintServicesWrapperGetSprintsClosure2,
                action = SprintServicesWrapperGetSprintsClosure3(rapidView, user, this)
        )
    }

    fun findAllSprintsByName(user: ApplicationUser?, searchQuery: String): List<Sprint> {
        return findSprintsByName(user, searchQuery, false)
    }

    /**
     * The only difference from findAllSprintsByName is excludeCompleted = true.
     */
    fun findActiveSprintsByName(user: ApplicationUser?, searchQuery: String): List<Sprint> {
        return findSprintsByName(user, searchQuery, true)
    }

    /**
     * Returns true if the "gh.configuration.sprint.picker.per.project" property is enabled
     */
    fun isRelevantSprintsEnabled(): Boolean {
        val service = GreenHopperAccessor.getGhPluginModule("greenhopper-sprint-service") ?: return false
        val jiraSoftwareFeatureService = getObjectField(service, "jiraSoftwareFeatureService") ?: return false
        val propertyDao = getObjectField(jiraSoftwareFeatureService, "propertyDao") ?: return false
        // Any failure in the call makes callObjectMethod return null.
        val booleanProperty = callObjectMethod(propertyDao, "getBooleanProperty", String::class.java, "gh.configuration.sprint.picker.per.project")
        // Only a result equal to Boolean true counts; null, false or any other value gives false.
        return booleanProperty == true
    }

    /**
     * This only checks that a SprintService can be supplied: the action ignores the service and
     * returns true, and the fallback returns false.
     */
    fun canChangeSprints(): Boolean = GreenHopperAccessor.withOptionalService(
            this::getSprintService,
            { false },
            { true }
    )

    fun moveIssuesToSprint(user: ApplicationUser?, to: Sprint, issues: Collection<Issue>): Boolean {
        return GreenHopperAccessor.withOptionalService(
                SprintServicesWrapperMoveIssuesToSprintClosure(this),
                SprintServicesWrapperMoveIssuesToSprintClosure2,
                { service ->
                    val toSprint = getGhSprint(user, to.id) ?: return@withOptionalService false
                    val serviceResult = service.moveIssuesToSprint(user, toSprint, issues)
                    // Only the validity of the outcome reaches the caller, and any error details
                    // are dropped.
                    return@withOptionalService serviceResult.isValid
                }
        )
    }

    fun removeIssuesFromSprint(user: ApplicationUser?, from: Sprint, issues: Collection<Issue>): Boolean {
        return GreenHopperAccessor.withOptionalService(
                SprintServicesWrapperRemoveIssuesFromSprintClosure(this),
                SprintServicesWrapperRemoveIssuesFromSprintClosure2,
                { service ->
                    val fromSprint = getGhSprint(user, from.id) ?: return@withOptionalService false
                    val serviceResult = service.removeIssuesFromSprint(user, fromSprint, issues)
                    return@withOptionalService serviceResult.isValid
                }
        )
    }

    /**
     * Converts a collection of GreenHopper sprints, skipping the ones that can't be converted
     */
    fun convertSprints(sprints: Any?): List<Sprint> {
        // Null or a non-Collection gives an empty list. For example, a list of one GreenHopper
        // sprint, one String and one null converts to a single Sprint.
        if (sprints == null) return emptyList()
        if (sprints !is Collection<*>) return emptyList()
        return sprints.mapNotNull { convertSprint(it) }
    }


    //region private members
    private fun getGhSprint(user: ApplicationUser?, id: Long): com.atlassian.greenhopper.service.sprint.Sprint? {
        return GreenHopperAccessor.withOptionalService(
                SprintServicesWrapperGetGhSprintClosure(this),
                SprintServicesWrapperGetGhSprintClosure2,
                SprintServicesWrapperGetGhSprintClosure3(user, id)
        )
    }

    /**
     * Both name searches share this method; an unavailable service gives an empty list, and
     * excludeCompleted is handed on to the action closure.
     */
    private fun findSprintsByName(user: ApplicationUser?, searchQuery: String, excludeCompleted: Boolean): List<Sprint> {
        return GreenHopperAccessor.withOptionalService(
                serviceSupplier = this::getSprintService,
                onUnavailableService = { emptyList<Sprint>() },
                action = SprintServicesWrapperFindSprintsByNameClosure3(user, searchQuery, excludeCompleted, this)
        )
    }

    internal fun convertSprint(sprint: Any?): Sprint? {
        if (sprint == null) return null
        try {
            // The type check sits inside the try because it can fail to link when the GreenHopper
            // Sprint class is absent at runtime, which the LinkageError branch catches.
            if (sprint !is com.atlassian.greenhopper.service.sprint.Sprint) return null
            // A missing sequence becomes 0L, while null dates stay null.
            return Sprint(
                    rapidViewId = sprint.rapidViewId,
                    sprintId = sprint.id,
                    name = sprint.name,
                    startDateTime = sprint.startDate?.toZonedDateTime(),
                    endDateTime = sprint.endDate?.toZonedDateTime(),
                    completeDateTime = sprint.completeDate?.toZonedDateTime(),
                    state = getSprintState(sprint.isClosed, sprint.isFuture),
                    sequence = sprint.sequence ?: 0L,
                    goal = sprint.goal
            )
        } catch (e: Exception) {
            logger.warn("Failed to convert sprint object", e)
            return null
        } catch (e: LinkageError) {
            logger.warn("Failed to convert sprint object", e)
            return null
        }
    }

    /**
     * Closed wins over future: closed=true with future=true gives CLOSED, and only both false
     * gives ACTIVE.
     */
    private fun getSprintState(closed: Boolean, future: Boolean) = when {
        closed -> Sprint.State.CLOSED
        future -> Sprint.State.FUTURE
        else -> Sprint.State.ACTIVE
    }

    private fun DateTime.toZonedDateTime(): ZonedDateTime {
        // Both the instant and the Joda zone are kept. For example, 0 millis in a UTC DateTime
        // becomes 1970-01-01T00:00Z, and in another zone it is the same instant shown at that
        // zone's offset.
        val instant = Instant.ofEpochMilli(this.millis)
        val zoneId = this.zone.toTimeZone().toZoneId()
        return ZonedDateTime.ofInstant(instant, zoneId)
    }

    /**
     * canChangeSprints and findSprintsByName use this as their serviceSupplier; it may return
     * null.
     */
    internal fun getSprintService(): SprintService? {
        return GreenHopperAccessor.getComponent(SprintService::class.java)
    }

    internal fun getSprintIssueService(): SprintIssueService? {
        return GreenHopperAccessor.getComponent(SprintIssueService::class.java)
    }


    /**
     * Any Exception or LinkageError while reading the field is logged and turned into null, so
     * callers can chain each step with ?: return.
     */
    private fun getObjectField(obj: Any?, field: String): Any? {
        return try {
            CommonHacks.getField(obj, field)
        } catch (e: LinkageError) {
            logger.warn("Failed to get '$field' from SprintService", e)
            null
        } catch (e: Exception) {
            logger.warn("Failed to get '$field' from SprintService", e)
            null
        }
    }

    /**
     * This has the same null-on-failure contract as getObjectField. A method that itself returns
     * null also gives null, so callers cannot tell the two cases apart.
     */
    private fun callObjectMethod(target: Any?, methodName: String, vararg typesAndParams: Any?): Any? {
        return try {
            CommonHacks.callMethod(target, methodName, *typesAndParams)
        } catch (e: LinkageError) {
            logger.warn("Failed to call '$methodName'", e)
            null
        } catch (e: Exception) {
            logger.warn("Failed to call '$methodName'", e)
            null
        }
    }

    /**
     * Class.cast throws ClassCastException on a type mismatch, which is logged here and turned
     * into null; a null target passes through as null. LinkageError is not caught here.
     */
    private fun <T> castObject(target: Any?, type: Class<T>): T? {
        return try {
            type.cast(target)
        } catch (e: Exception) {
            logger.warn("Failed to cast an object to '${type.name}'", e)
            null
        }
    }
    //endregion

    companion object {
        /**
         * The logger is internal so that closure classes, such as the sprint-name error logger,
         * can write through it.
         */
        internal val logger = LoggerFactory.getLogger(SprintServicesWrapper::class.java)
    }
}
