/*
 * Sets the integer codes that sprint states are sent as over REST.
 */
package com.almworks.structure.gantt.rest.data.agile

enum class RestGanttSprintState(val code: Int) {

  ACTIVE(0),
  FUTURE(1),
  CLOSED(2)

}
