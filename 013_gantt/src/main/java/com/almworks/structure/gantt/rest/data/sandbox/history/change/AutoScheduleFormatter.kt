/*
 * Picks the message suffix from the value alone: null means discard, true means enabled, and
 * anything else, false included, means disabled.
 */
package com.almworks.structure.gantt.rest.data.sandbox.history.change

object AutoScheduleFormatter : ParameterlessFormatter {
  override fun getSuffix(change: AOChange) = when (change.value) {
    null -> ".discard"
    true -> ".enabled"
    else -> ".disabled"
  }
}
