/*
 * Chains suspending steps over Result: then runs the next step only when valid, and orElse runs a
 * recovery step only when invalid.
 */
package com.almworks.structure.gantt.util

import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi

@PublicApi
suspend infix fun <T, R : Result<*>> Result<T>.then(transform: suspend (T) -> R): R {
    // An invalid Result skips transform and is returned as is, cast to R.
    return if (isValid) {
        transform(result)
    } else this as R
}

@PublicApi
suspend fun <T, R> Result<T>.orElse(transform: suspend (Result<T>) -> Result<R>): Result<R> {
    return if (!isValid) {
        transform(this)
    } else this as Result<R>
}
