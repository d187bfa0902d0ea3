/*
 * Combines the answers of several UpdateHandler providers to one GanttChange into a single Result.
 * Providers are tried first to last, and the first result that does not fail is returned. Failures
 * are merged into one failed Result that carries the first failure's error type.
 */
package com.almworks.structure.gantt.util

import com.almworks.structure.gantt.UpdateHandler
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.services.orElse

suspend fun <T : UpdateHandler>getCompositeResult(providers: List<T>, change: GanttChange): Result<GanttChange>? {
    return getCompositeResultRecursively(providers, change)
}

// Asks providers in order; on failure moves on to the next ones, collecting the errors
private suspend fun<T : UpdateHandler>getCompositeResultRecursively(providers: List<T>, change: GanttChange, failures: List<String> = listOf(), errorType: Result.ErrorType? = null): Result<GanttChange>? {
    // Size 0 is reached only when the public call gets an empty list, because the recursion drops
    // one provider from lists of two or more; it returns null.
    return when (providers.size) {
        0 -> {
            null
        }
        1 -> {
            providers[0].update(change)?.orElse {
                val newErrors = failures + it.errors
                val type = errorType ?: it.errorType
                Result.fail(type, *newErrors.toTypedArray())
            }
        }
        else -> {
            // Example: A fails (T1, "a") and B fails (T2, "b"), giving fail(T1, "a", "b"); if B
            // returned null instead, the inner elvis gives fail(T1, "a"). If A returns null, the
            // remaining providers start over with empty errors.
            getCompositeResultRecursively(providers.take(1), change)?.orElse {
                val newErrors = failures + it.errors
                val type = errorType ?: it.errorType
                getCompositeResultRecursively(providers.drop(1), change, newErrors, type)
                        ?: Result.fail(type, *newErrors.toTypedArray())
            } ?: getCompositeResultRecursively(providers.drop(1), change)
        }
    }
}
