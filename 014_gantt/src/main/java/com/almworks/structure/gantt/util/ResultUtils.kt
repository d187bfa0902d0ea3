/*
 * Re-types a failed Result, keeping its error type and errors.
 */
package com.almworks.structure.gantt.util

import com.almworks.structure.gantt.services.Result

fun <T> Result<*>.castFailure(): Result<T> =
    Result.fail<T>(errorType!!, *errors!!)
