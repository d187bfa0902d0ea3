/*
 * A change aimed at one Gantt row, identified by rowId.
 */
package com.almworks.structure.gantt.action.data

interface BarAttributeChange : AttributeChange {
  val rowId: Long
}
