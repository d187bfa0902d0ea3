/*
 * Holds shared values for the action service: a fixed empty success result, a converter to
 * Structure effect pairs and a filter on attribute changes.
 */
package com.almworks.structure.gantt.action

import com.almworks.jira.structure.api.effectbatch.EffectPair
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.forest.action.AppliedEffectBatchImpl
import com.almworks.structure.gantt.action.data.AttributeChange
import com.almworks.structure.gantt.action.data.GanttActionEffectPair
import com.almworks.structure.gantt.action.data.MarkerDateChange
import com.almworks.structure.gantt.services.Result

/**
 * Built once and shared by every caller; it is a success holding an applied batch with id 0 and an
 * empty effect list.
 */
internal val NON_UNDOABLE_RESULT: Result<AppliedEffectBatch> = Result.success(AppliedEffectBatchImpl(0L, emptyList()))
/**
 * Every pair gets id 0 and the flag true, with the straight and inverse effects each wrapped in a
 * GanttActionEffectAdaptor.
 */
fun GanttActionEffectPair.toEffectPair(): EffectPair = EffectPair(0L, true,
    GanttActionEffectAdaptor(this.straight.effect), GanttActionEffectAdaptor(this.inverse.effect))

/**
 * Matches only MarkerDateChange instances; every other kind of attribute change fails the test.
 */
internal val PREDICATE_NOT_SANDBOXED_CHANGE: ((AttributeChange) -> Boolean) = { attrChange -> attrChange is MarkerDateChange }
