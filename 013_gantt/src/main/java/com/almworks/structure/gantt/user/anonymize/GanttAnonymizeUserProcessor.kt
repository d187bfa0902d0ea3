/*
 * Passes a user anonymization request on to an optional list of Gantt handlers, each given the
 * anonymized user key. update turns exceptions into logged warnings plus errors on a
 * UserAnonymizeServiceResult, while getAffectedEntities concatenates the handlers' entries and
 * maps them to REMOVE-type affected entities.
 */
package com.almworks.structure.gantt.user.anonymize

import com.atlassian.jira.bc.ServiceResult
import com.atlassian.jira.user.anonymize.AffectedEntity
import com.atlassian.jira.user.anonymize.AffectedEntityType
import com.atlassian.jira.user.anonymize.UserAnonymizationHandler
import com.atlassian.jira.user.anonymize.UserAnonymizationParameter
import org.slf4j.LoggerFactory
import java.util.Optional

class GanttAnonymizeUserProcessor(private val handlers: Optional<List<GanttAnonymizeUserHandler>>) : UserAnonymizationHandler {
    private val logger = LoggerFactory.getLogger(javaClass.name)

    override fun update(parameter: UserAnonymizationParameter): ServiceResult {
        val result = UserAnonymizeServiceResult()
        // An absent Optional acts as an empty list: no handler runs and the returned result has no
        // errors, so it is valid.
        handlers.orElseGet { emptyList() }
                .forEach {
                    // Catching per handler keeps the loop going: with two handlers where the first
                    // throws, the second still runs and the result carries one error.
                    try {
                        it.handleUserAnonymize(parameter.userKey)
                    } catch (e: Exception) {
                        logger.warn("Failed to handle an anonymization event for userKey: ${parameter.userKey}", e)
                        result.addError("Failed to handle an anonymization event: ${e.message}")
                    }
                }
        return result
    }

    override fun getAffectedEntities(parameter: UserAnonymizationParameter): Collection<AffectedEntity> {
        val destination = ArrayList<GanttAnonymizeEntry>()
        handlers.orElseGet { emptyList() }
                .forEach {
                    val affectedUserAnonymizeEntries = try {
                        it.getAffectedUserAnonymizeEntries(parameter.userKey)
                    } catch (e: Exception) {
                        logger.warn("Failed to collect affected entries for userKey: ${parameter.userKey}", e)
                        emptyList()
                    }
                    destination.addAll(affectedUserAnonymizeEntries)
                }
        return destination.map { it.toAffectedEntity(AffectedEntityType.REMOVE) }
    }
}
