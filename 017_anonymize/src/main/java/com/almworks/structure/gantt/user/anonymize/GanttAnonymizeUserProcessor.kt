/*
 * Forwards a user anonymization to every registered GanttAnonymizeUserHandler by user key, and
 * gathers the entries those handlers report as affected. Each handler call sits in its own
 * try/catch, so a failure is logged and recorded while the remaining handlers still run.
 */
package com.almworks.structure.gantt.user.anonymize

import com.atlassian.jira.bc.ServiceResult
import com.atlassian.jira.user.anonymize.AffectedEntity
import com.atlassian.jira.user.anonymize.AffectedEntityType
import com.atlassian.jira.user.anonymize.UserAnonymizationHandler
import com.atlassian.jira.user.anonymize.UserAnonymizationParameter
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Optional

/**
 * Handles User Anonymization events from JIRA backend
 */
class GanttAnonymizeUserProcessor(private val handlers: Optional<List<GanttAnonymizeUserHandler>>) : UserAnonymizationHandler {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java.name)

    override fun update(parameter: UserAnonymizationParameter): ServiceResult {
        val result = UserAnonymizeServiceResult()

        // An absent Optional is treated as no handlers, so update returns a result with no errors
        // that reports valid.
        handlers.orElseGet { emptyList() }.forEach {
            try {
                it.handleUserAnonymize(parameter.userKey)
            } catch (e: Exception) {
                logger.warn("Failed to handle an anonymization event for userKey: ${parameter.userKey}", e)
                // Only the exception message goes into the result; the stack trace goes to the
                // log, and isValid turns false.
                result.addError("Failed to handle an anonymization event: ${e.message}")
            }
        }

        return result
    }

    override fun getAffectedEntities(parameter: UserAnonymizationParameter): Collection<AffectedEntity> =
            handlers.orElseGet { emptyList() }
                    .flatMap {
                        try {
                            it.getAffectedUserAnonymizeEntries(parameter.userKey)
                        } catch (e : Exception) {
                            logger.warn("Failed to collect affected entries for userKey: ${parameter.userKey}", e)
                            // A failing handler adds no entries instead of failing the whole
                            // listing.
                            emptyList<GanttAnonymizeEntry>()
                        }
                    }
            .map {
                // Every entry here is reported as REMOVE.
                it.toAffectedEntity(AffectedEntityType.REMOVE)
    }
}
