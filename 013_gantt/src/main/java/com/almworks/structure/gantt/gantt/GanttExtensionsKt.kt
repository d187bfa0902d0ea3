/*
 * Extension helpers over Gantt and GanttManager look up gantts by id or by structure. Depending on
 * the caller, a missing gantt becomes a Result failure, a null, or a thrown Structure error.
 * Sandbox gantts are told apart by type and left out by getMainGanttById.
 */
@file:JvmName("GanttExtensionsKt")

package com.almworks.structure.gantt.gantt

import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.settings.GanttDarkFeatures
import com.almworks.structure.gantt.settings.GanttFeature
import com.almworks.structure.gantt.util.getOrNull
import java.util.Optional

internal fun Gantt.isEmailNotificationEnabled(ganttDarkFeatures: GanttDarkFeatures): Boolean {
    // When the email notification feature is off, this is always true; only with the feature on
    // does the gantt's own setting decide.
    return !ganttDarkFeatures.isEnabled(GanttFeature.EMAIL_NOTIFICATIONS) || isEmailNotificationEnabled
}

fun Gantt.isSandbox(): Boolean {
    return type === GanttType.SANDBOX
}

/**
 * A structure without a main gantt is logged at debug level and yields a GANTT_NOT_FOUND failure
 * with a localized message.
 */
fun GanttManager.getMainGanttId(structureId: Long, i18n: I18n): Result<Long> {
    return getMainGantt(structureId)
        .map<Result<Long>> { Result.success(it.id) }
        .orElseGet {
            createLogger().debug { "Main gantt is not found for structure: $structureId" }
            Result.fail(Result.ErrorType.GANTT_NOT_FOUND, i18n.getText("s.gantt.for-structure.not-found", structureId))
        }
}

/**
 * Returns null both when no gantt has this id and when the gantt found is a sandbox.
 */
fun GanttManager.getMainGanttById(ganttId: Long): Gantt? {
    return getGantt(ganttId)
        .orElse(null)
        ?.takeIf { !it.isSandbox() }
}

fun GanttManager.getExistingGanttId(structureId: Long, ganttId: Long?, i18n: I18n): Result<Long> {
    val logger = createLogger()
    // An explicit ganttId wins; the structure's main gantt is looked up only when ganttId is null.
    return if (ganttId != null) {
        logger.debug { "Gantt not found: $ganttId" }
        getGantt(ganttId).toResult(Result.ErrorType.GANTT_NOT_FOUND, i18n, "s.gantt.gantt.notfound", ganttId)
    } else {
        logger.debug { "Gantt not found for structure: structureId: $structureId" }
        getMainGantt(structureId).toResult(Result.ErrorType.GANTT_NOT_FOUND, i18n, "s.gantt.for-structure.not-found", structureId)
    }
}

/**
 * Unlike the lookups above, a missing gantt throws instead of returning a failure or null.
 */
fun GanttManager.getExistingGantt(ganttId: Long): Gantt {
    return getGantt(ganttId)
        .orElseThrow { StructureErrors.ITEM_NOT_EXISTS_OR_NOT_ACCESSIBLE.withLocalizedMessage("s.gantt.gantt.notfound", ganttId) }
}


private fun Optional<Gantt>.toResult(errorType: Result.ErrorType, i18n: I18n, errorLocalisationKey: String, id: Long): Result<Long> {
    return map<Result<Long>> { Result.success(it.id) }
        .orElseGet { Result.fail(errorType, i18n.getText(errorLocalisationKey, id)) }
}
