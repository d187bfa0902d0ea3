/*
 * Carries the fields that baseline permission checks read: id, gantt id and creator.
 */
package com.almworks.structure.gantt.baseline

interface BaselinePermissionSubject {
    val id: Long

    val ganttId: Long

    val creator: String

    companion object {
        /**
         * Wraps only a gantt id, for checks not tied to one stored baseline.
         */
        fun gantt(ganttId: Long): BaselinePermissionSubject = object : BaselinePermissionSubject {
            override var id = 0L
            override val ganttId = ganttId
            override val creator = ""
        }
    }
}
