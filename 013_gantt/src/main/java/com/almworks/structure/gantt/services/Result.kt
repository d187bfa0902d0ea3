package com.almworks.structure.gantt.services

import com.atlassian.annotations.PublicApi
import javax.ws.rs.core.Response

/**
 * Outcome of a Gantt operation: either a [Success] carrying its value or a [Failure] carrying
 * the kind of error and its (already localised) messages.
 */
@PublicApi
sealed class Result<out T> {
    class Success<T>(override val result: T) : Result<T>() {
        override val isValid: Boolean get() = true
        override fun toString() = "Success($result)"
    }

    class Failure<T>(override val errorType: ErrorType, errors: Array<out String?>) : Result<T>() {
        /**
         * Null messages are dropped, so errors may be empty, and error is then null.
         */
        override val errors: Array<out String> = errors.filterNotNull().toTypedArray()
        override val isValid: Boolean get() = false
        @Suppress("UNCHECKED_CAST")
        override val result: T get() = null as T
        override fun toString() = "Failure($errorType, ${errors.joinToString()})"
    }

    /**
     * The HTTP status an error answer of this type has; [code] is the type's position, sent to the client.
     */
    enum class ErrorType(val status: Response.Status) {
        DEFAULT(Response.Status.BAD_REQUEST),
        UPDATE_FAILURE(Response.Status.CONFLICT),
        UPDATE_TIMEOUT(Response.Status.SERVICE_UNAVAILABLE),
        NOT_FOUND(Response.Status.NOT_FOUND),
        BAR_NOT_FOUND(Response.Status.NOT_FOUND),
        CONFIG_NOT_FOUND(Response.Status.NOT_FOUND),
        FIELD_NOT_FOUND(Response.Status.NOT_FOUND),
        GANTT_NOT_FOUND(Response.Status.NOT_FOUND),
        LINK_TYPE_NOT_FOUND(Response.Status.NOT_FOUND),
        CUSTOM_MARKER_NOT_FOUND(Response.Status.NOT_FOUND),
        GANTT_NOT_ACCESSIBLE(Response.Status.FORBIDDEN),
        CHART_NOT_READY(Response.Status.SERVICE_UNAVAILABLE),
        NOT_LICENSED(Response.Status.FORBIDDEN),
        PERMISSION_DENIED(Response.Status.FORBIDDEN),
        PERMISSION_DENIED_BAR(Response.Status.FORBIDDEN),
        PERMISSION_DENIED_EDIT_LINK(Response.Status.FORBIDDEN);

        /**
         * The ordinal is sent to clients. Adding or reordering constants changes their codes, so
         * new ones go at the end.
         */
        val code: Int get() = ordinal
    }

    /** The value of a success; null for a failure. */
    abstract val result: T
    /**
     * True only for a Success.
     */
    abstract val isValid: Boolean
    open val errorType: ErrorType? get() = null
    open val errors: Array<out String>? get() = null

    /** The first error message of a failure. */
    val error: String? get() = errors?.firstOrNull()

    val isPresent: Boolean get() = isValid

    /**
     * Throws IllegalStateException on a failure, where result gives null instead.
     */
    fun get(): T = if (isValid) result else throw IllegalStateException("No result: $this")

    /** Goes on with [f] after a success; a failure passes through with its errors. */
    fun <R> flatMap(f: (T) -> Result<R>): Result<R> = when (this) {
        is Success -> f(result)
        is Failure -> Failure(errorType, errors)
    }

    companion object {
        @JvmStatic
        fun <T> success(result: T?): Result<T> = Success(result as T)

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> success(): Result<T> = Success(null as T)

        @JvmStatic
        fun <T> fail(errorType: ErrorType, vararg errors: String?): Result<T> = Failure(errorType, errors)

        @JvmStatic
        fun <T> fail(vararg errors: String?): Result<T> = Failure(ErrorType.DEFAULT, errors)
    }
}

/**
 * This result when it is a success, else what [f] makes of the failure.
 */
inline fun <T> Result<T>.orElse(f: (Result.Failure<T>) -> Result<T>): Result<T> =
    if (this is Result.Failure) f(this) else this
