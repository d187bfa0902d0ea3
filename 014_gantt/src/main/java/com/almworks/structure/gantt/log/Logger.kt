package com.almworks.structure.gantt.log

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * The logger is resolved on first access and named after the receiver's runtime class, so
 * subclasses log under their own name.
 */
fun <R : Any> R.logger(): Lazy<Logger> {
    return lazy { LoggerFactory.getLogger(this::class.java.name) }
}

fun <R : Any> R.createLogger(): Logger {
    return LoggerFactory.getLogger(this::class.java)
}

/**
 * The logger named after [owner]'s runtime class, as the Kotlin classes of 013 call it.
 */
@JvmName("createLoggerOf")
fun createLogger(owner: Any): Logger = owner.createLogger()

/**
 * Inline lambda overloads build the message only when the level is enabled, so costly string
 * building is skipped otherwise.
 */
inline fun Logger.debug(messageProvider: () -> String) {
    if (isDebugEnabled) debug(messageProvider.invoke())
}

/**
 * The same, in the form the Kotlin classes of 013 call it (`debug(logger) { ... }`).
 */
@JvmName("debugOf")
inline fun debug(logger: Logger, messageProvider: () -> String) = logger.debug(messageProvider)

inline fun Logger.warn(messageProvider: () -> String) {
    if (isWarnEnabled) warn(messageProvider.invoke())
}

inline fun Logger.warn(e: Exception, messageProvider: () -> String) {
    if (isWarnEnabled) warn(messageProvider.invoke(), e)
}

inline fun Logger.info(messageProvider: () -> String) {
    if (isInfoEnabled) info(messageProvider.invoke())
}

inline fun Logger.error(messageProvider: () -> String) {
    if (isErrorEnabled) error(messageProvider.invoke())
}
