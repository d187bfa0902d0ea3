/*
 * Unchecked Gantt error holding a message and an optional cause, without a status or localized
 * text.
 */
package com.almworks.structure.gantt.exception

open class GanttRuntimeException(override val message: String?,
                                 cause: Throwable?): RuntimeException(message, cause) {

    constructor(message: String?): this(message, null)
}
