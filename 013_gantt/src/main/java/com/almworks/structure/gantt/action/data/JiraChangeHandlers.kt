/*
 * Shared helpers for the Jira change handlers: error message keys, option lookup by name,
 * re-typing a failed result, and date conversion.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.almworks.structure.gantt.services.Result
import java.time.ZonedDateTime
import java.util.Date

internal const val CANNOT_UPDATE_ISSUE_ERROR_EXCEPTION = "s.gantt.update.issue.failure.exception"

internal const val CANNOT_UPDATE_FIELD_UNKNOWN_ERROR_KEY = "s.gantt.update.field.failure.unknown"

/**
 * A null option name skips the lookup and gives -1. Otherwise the service's own resolveOptionId
 * gives the result.
 */
internal fun ResourceUtilityService.resolveOptionId(optionName: String?, spec: AttributeSpec<*>): Long {
    return optionName?.let { resolveOptionId(spec, it) } ?: -1L
}

/**
 * Rebuilds a failure as Result<T>, keeping its errors. A missing error type becomes
 * UPDATE_FAILURE, and missing errors become an empty list.
 */
@Suppress("SUSPICIOUS_VARARG_EXPRESSION")
internal fun <T> Result<*>.castToFail(): Result<T> =
    Result.fail(errorType ?: Result.ErrorType.UPDATE_FAILURE, *(errors ?: emptyArray()))

internal fun ZonedDateTime.toDate() = Date.from(toInstant())
