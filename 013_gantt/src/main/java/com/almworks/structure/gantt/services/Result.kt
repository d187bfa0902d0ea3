package com.almworks.structure.gantt.services

import com.atlassian.annotations.PublicApi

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

    class Failure<T>(override val errorType: ErrorType, override val errors: Array<out String?>) : Result<T>() {
        override val isValid: Boolean get() = false
        @Suppress("UNCHECKED_CAST")
        override val result: T get() = null as T
        override fun toString() = "Failure($errorType, ${errors.joinToString()})"
    }

    enum class ErrorType {
        DEFAULT,
        UPDATE_FAILURE,
        UPDATE_TIMEOUT,
        NOT_FOUND,
        BAR_NOT_FOUND,
        CONFIG_NOT_FOUND,
        FIELD_NOT_FOUND,
        GANTT_NOT_FOUND,
        LINK_TYPE_NOT_FOUND,
        CUSTOM_MARKER_NOT_FOUND,
        GANTT_NOT_ACCESSIBLE,
        CHART_NOT_READY,
        NOT_LICENSED,
        PERMISSION_DENIED,
        PERMISSION_DENIED_BAR,
        PERMISSION_DENIED_EDIT_LINK,
    }

    /** The value of a success; null for a failure. */
    abstract val result: T
    abstract val isValid: Boolean
    open val errorType: ErrorType? get() = null
    open val errors: Array<out String?>? get() = null

    /** The first error message of a failure. */
    val error: String? get() = errors?.firstOrNull()

    val isPresent: Boolean get() = isValid

    fun get(): T = if (isValid) result else throw IllegalStateException("No result: $this")

    /** Goes on with [f] after a success; a failure passes through with its errors. */
    fun <R> flatMap(f: (T) -> Result<R>): Result<R> = when (this) {
        is Success -> f(result)
        is Failure -> Failure(errorType, errors)
    }

    companion object {
        @JvmStatic
        fun <T> success(result: T): Result<T> = Success(result)

        @JvmStatic
        @Suppress("UNCHECKED_CAST")
        fun <T> success(): Result<T> = Success(null as T)

        @JvmStatic
        fun <T> fail(errorType: ErrorType, vararg errors: String?): Result<T> = Failure(errorType, errors)

        @JvmStatic
        fun <T> fail(vararg errors: String?): Result<T> = Failure(ErrorType.DEFAULT, errors)
    }
}
