/*
 * Runtime error for a ganttId that has no match, with the id written into the message.
 */
package com.almworks.structure.gantt.sandbox.codec

import com.almworks.structure.gantt.exception.GanttRuntimeException
import com.almworks.structure.gantt.storage.id.GanttId

class AbsentGanttIdException(ganttId: GanttId) : GanttRuntimeException("Couldn't find ganttId: $ganttId.")
