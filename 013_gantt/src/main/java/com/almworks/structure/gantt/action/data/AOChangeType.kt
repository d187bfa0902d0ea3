/*
 * Names the three kinds of attribute change: update, discard and clear.
 */
package com.almworks.structure.gantt.action.data

enum class AOChangeType {
  UPDATE, DISCARD, CLEAR
}
