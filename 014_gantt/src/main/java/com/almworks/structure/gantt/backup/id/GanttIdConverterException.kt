/*
 * Unchecked exception for failed gantt id conversion; one constructor wraps a
 * StructureRuntimeException as its cause, with no message.
 */
package com.almworks.structure.gantt.backup.id

import com.almworks.jira.structure.api.error.StructureRuntimeException

class GanttIdConverterException : RuntimeException {
    constructor(message: String?, cause: Throwable?) : super(message, cause)
    constructor(message: String) : super(message, null)
    constructor(cause: StructureRuntimeException) : super(null, cause)
}
