/*
 * Lets any object get a lazily created SLF4J logger, and adds inline Logger extensions that build
 * the message only when its level is enabled, so disabled levels never build the string.
 */
package com.almworks.structure.gantt.log

import org.slf4j.Logger
import org.slf4j.LoggerFactory

fun <R : Any> R.logger(): Lazy<Logger> {
    // Inside lazy, this is still the receiver, so loggers take the runtime class name.
    return lazy { LoggerFactory.getLogger(this.javaClass.name) }
}

inline fun Logger.debug(crossinline messageProvider: () -> String) {
    if (isDebugEnabled) debug(messageProvider())
}

inline fun Logger.warn(crossinline messageProvider: () -> String) {
    if (isWarnEnabled) warn(messageProvider())
}

inline fun Logger.warn(e: Exception, crossinline messageProvider: () -> String) {
    if (isWarnEnabled) warn(messageProvider(), e)
}

inline fun Logger.info(crossinline messageProvider: () -> String) {
    if (isInfoEnabled) info(messageProvider())
}

inline fun Logger.error(crossinline messageProvider: () -> String) {
    if (isErrorEnabled) error(messageProvider())
}
