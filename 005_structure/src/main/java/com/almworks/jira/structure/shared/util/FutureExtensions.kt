package com.almworks.jira.structure.shared.util

import java.util.concurrent.CompletionException
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference

import kotlinx.coroutines.suspendCancellableCoroutine

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * Suspends indefinitely until this future completes, and resumes normally or throws if it completes normally or exceptionally.
 *
 * If this future has already completed, returns or throws immediately in the current thread.
 */
suspend fun <T> CompletionStage<T>.safeAwait(): T {
    // Already-done futures skip suspension; get() returns at once, and the wrapped cause is
    // rethrown instead of the ExecutionException.
    if (this is Future<*> && isDone) {
        try {
            @Suppress("UNCHECKED_CAST")
            return get() as T
        } catch (e: ExecutionException) {
            throw e.cause ?: e
        }
    }

    return suspendCancellableCoroutine { cont ->
        val contRef = AtomicReference(cont)
        whenComplete { res, err ->
            contRef.get()?.apply {
                when (err) {
                    null -> resume(res)
                    else -> resumeWithException((err as? CompletionException)?.cause ?: err)
                }
            }
        }
        cont.invokeOnCancellation {
            contRef.set(null)
        }
    }
}
