/*
 * Logs a ScheduleException at the level that matches its severity, and can add the exception's
 * cause chain to the message.
 */
@file:JvmName("ScheduleExceptionKt")

package com.almworks.structure.gantt.calendar.index

import com.almworks.jira.structure.api.util.LoggingUtils
import org.slf4j.Logger

fun ScheduleException.reportWithCauseChain(logger: Logger, message: String) {
    // When debug is on, only the caller's message is logged.
    if (logger.isDebugEnabled) {
        report(severity, logger, message)
    } else {
        // When debug is off, the cause-chain text is joined to the message with one space, so
        // "Failed" becomes "Failed " followed by that text.
        report(severity, logger, message + ' ' + LoggingUtils.getMessageWithCauseChain(this))
    }
}

fun ScheduleException.report(
    logger: Logger,
    message: String?,
    vararg arguments: Any
) = report(severity, logger, message, *arguments)

/**
 * The when is the function's result, so it must cover every severity; adding a constant needs a
 * new branch here.
 */
private fun report(
    severity: ScheduleExceptionSeverity,
    logger: Logger,
    message: String?,
    vararg arguments: Any
) = when (severity) {
        ScheduleExceptionSeverity.INFO -> logger.info(message, *arguments)
        ScheduleExceptionSeverity.WARNING -> logger.warn(message, *arguments)
        ScheduleExceptionSeverity.ERROR -> logger.error(message, *arguments)
    }
