/*
 * Suspends a coroutine until a CompletionStage finishes, then returns its value or rethrows its
 * failure without the wrapper exception.
 */
package com.almworks.jira.structure.shared.util

import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.suspendCancellableCoroutine
import java.util.concurrent.CompletionException
import java.util.concurrent.CompletionStage
import java.util.concurrent.ExecutionException
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

suspend fun <T> CompletionStage<T>.safeAwait(): T {
    // A Future that is already done returns from get without blocking, so the value is read
    // directly and the coroutine never suspends.
    if (this is Future<*> && isDone) {
        try {
            @Suppress("UNCHECKED_CAST")
            return this.get() as T
        } catch (e: ExecutionException) {
            // Unwraps to the same underlying exception the asynchronous path rethrows.
            throw e.cause ?: e
        }
    }

    return suspendCancellableCoroutine { cont ->
        // Cleared on cancellation so that a later completion is ignored
        val contRef = AtomicReference<CancellableContinuation<T>?>(cont)
        this.whenComplete { result, e ->
            val c = contRef.get() ?: return@whenComplete
            if (e == null)
                c.resume(result as T)
            else {
                // whenComplete can report a failure wrapped in CompletionException, so its cause
                // is rethrown.
                val cause = (e as? CompletionException)?.cause ?: e
                c.resumeWithException(cause)
            }
        }
        // Only detaches the callback; the stage itself keeps running.
        cont.invokeOnCancellation {
            contRef.set(null)
        }
    }
}
