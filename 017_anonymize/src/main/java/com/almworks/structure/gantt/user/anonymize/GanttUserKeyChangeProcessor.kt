/*
 * Forwards a user key change, from parameter.original to parameter.target, to every registered
 * GanttUserKeyChangedHandler, and gathers the entries they report for the old key. Each handler
 * call is wrapped so that a failure is logged and, in update, added to the result while the
 * remaining handlers still run.
 */
package com.almworks.structure.gantt.user.anonymize

import com.atlassian.jira.bc.ServiceResult
import com.atlassian.jira.user.anonymize.AffectedEntity
import com.atlassian.jira.user.anonymize.AffectedEntityType
import com.atlassian.jira.user.anonymize.UserKeyChangeHandler
import com.atlassian.jira.user.anonymize.UserPropertyChangeParameter
import org.slf4j.Logger
import org.slf4j.LoggerFactory
import java.util.Optional

/**
 * Handles user key change events from JIRA backend
 */
class GanttUserKeyChangeProcessor(private val handlers: Optional<List<GanttUserKeyChangedHandler>>) : UserKeyChangeHandler {

    private val logger: Logger = LoggerFactory.getLogger(this::class.java.name)

    override fun update(parameter: UserPropertyChangeParameter): ServiceResult {
        val result = UserAnonymizeServiceResult()
        // With no handlers present the loop does nothing and the returned result stays valid.
        handlers.orElseGet { emptyList() }.forEach {
            try {
                // Handlers receive the old key first and the new key second.
                it.handleUserKeyChange(parameter.original, parameter.target)
            } catch (e: Exception) {
                logger.warn("Failed to handle userKey changed event fromUserKey: ${parameter.original}, toUserKey: ${parameter.target}", e)
                result.addError("Failed to handle userKey changed event: ${e.message}")
            }
        }

        return result
    }

    override fun getAffectedEntities(parameter: UserPropertyChangeParameter): Collection<AffectedEntity> = handlers.orElseGet { emptyList() }
            .flatMap {
                try {
                    // Entries are looked up by the original key only; the target key is not used
                    // here.
                    it.getAffectedUserKeyChangedEntries(parameter.original)
                } catch (e : Exception) {
                    logger.warn("Failed to collect affected entries userKey: ${parameter.original}", e)
                    // A failing handler contributes an empty list, so entries from the other
                    // handlers are still returned.
                    emptyList<GanttAnonymizeEntry>()
                }
            }
            .map {
                // Key-change entries are reported as ANONYMIZE, unlike the REMOVE type used for
                // anonymization.
                it.toAffectedEntity(AffectedEntityType.ANONYMIZE)
    }
}
