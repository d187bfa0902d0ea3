/*
 * Describes what a baseline permission check is made against: a baseline id, its gantt id and its
 * creator.
 */
package com.almworks.structure.gantt.baseline

interface BaselinePermissionSubject {
  val id: Long
  val ganttId: Long
  val creator: String

  companion object {
    /**
     * Builds a subject that carries only the given gantt id, for checks that concern a whole gantt
     * rather than one baseline.
     */
    fun gantt(ganttId: Long): BaselinePermissionSubject {
      return object : BaselinePermissionSubject {
        override val id: Long = 0
        override val ganttId: Long = ganttId
        override val creator: String = ""
      }
    }
  }
}
