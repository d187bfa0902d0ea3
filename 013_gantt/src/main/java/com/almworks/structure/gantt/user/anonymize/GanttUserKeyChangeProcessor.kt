/*
 * Passes a user key change on to an optional list of Gantt handlers, each given the original and
 * target keys. update logs and records each handler exception as an error on a
 * UserAnonymizeServiceResult so remaining handlers still run, and getAffectedEntities gathers
 * entries for the original key and maps them to ANONYMIZE-type affected entities.
 */
package com.almworks.structure.gantt.user.anonymize

import com.atlassian.jira.bc.ServiceResult
import com.atlassian.jira.user.anonymize.AffectedEntity
import com.atlassian.jira.user.anonymize.AffectedEntityType
import com.atlassian.jira.user.anonymize.UserKeyChangeHandler
import com.atlassian.jira.user.anonymize.UserPropertyChangeParameter
import org.slf4j.LoggerFactory
import java.util.Optional

class GanttUserKeyChangeProcessor(private val handlers: Optional<List<GanttUserKeyChangedHandler>>) : UserKeyChangeHandler {
    private val logger = LoggerFactory.getLogger(javaClass.name)

    override fun update(parameter: UserPropertyChangeParameter): ServiceResult {
        val result = UserAnonymizeServiceResult()
        // An absent Optional acts as an empty list, yielding a valid result with no errors.
        handlers.orElseGet { emptyList() }
                .forEach {
                    try {
                        it.handleUserKeyChange(parameter.original, parameter.target)
                    } catch (e: Exception) {
                        logger.warn("Failed to handle userKey changed event fromUserKey: ${parameter.original}, toUserKey: ${parameter.target}", e)
                        result.addError("Failed to handle userKey changed event: ${e.message}")
                    }
                }
        return result
    }

    override fun getAffectedEntities(parameter: UserPropertyChangeParameter): Collection<AffectedEntity> {
        val destination = ArrayList<GanttAnonymizeEntry>()
        handlers.orElseGet { emptyList() }
                .forEach {
                    // A handler that throws contributes an empty list, so the entities from other
                    // handlers are still returned rather than the whole call failing.
                    val affectedUserKeyChangedEntries = try {
                        it.getAffectedUserKeyChangedEntries(parameter.original)
                    } catch (e: Exception) {
                        logger.warn("Failed to collect affected entries userKey: ${parameter.original}", e)
                        emptyList()
                    }
                    destination.addAll(affectedUserKeyChangedEntries)
                }
        return destination.map { it.toAffectedEntity(AffectedEntityType.ANONYMIZE) }
    }
}
