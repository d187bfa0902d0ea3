/*
 * Extension helpers that check whether attribute specs point to real fields and that tag specs
 * with a gantt reference. Formula specs never count as existing fields. The withGanttRef overloads
 * add the "ganttRef" param only for sandbox gantts and return other specs unchanged.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.config.AttributeSpecValidator
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.util.GanttAttributeUtils

fun AttributeSpecValidator.isExistingFieldSpec(spec: AttributeSpec<*>?): Boolean =
        spec != null && !GanttAttributeUtils.isFormulaSpec(spec) && fieldExists(spec)

/**
 * Same as isExistingFieldSpec, but a rank spec is also refused.
 */
fun AttributeSpecValidator.isExistingLevelingPriorityFieldSpec(spec: AttributeSpec<*>?): Boolean =
        spec != null && !GanttAttributeUtils.isFormulaSpec(spec) && fieldExists(spec) && !isRankSpec(spec)

/**
 * Tag this spec with the gantt reference.
 */
fun <T> AttributeSpec<T>.withGanttRef(ganttRef: GanttRef): AttributeSpec<T> =
        ganttRef.toMap()?.let { withParam("ganttRef", it) } ?: this

/**
 * See [withGanttRef]
 */
fun <T> AttributeSpec<T>.withGanttRef(strGanttId: StructureGanttId): AttributeSpec<T> =
        when (strGanttId.type) {
            // Only the gantt id is carried over into the reference; its second value stays null.
            GanttType.SANDBOX -> withGanttRef(GanttRef(strGanttId.ganttId, null))
            else -> this
        }

/**
 * See [withGanttRef]
 */
fun <T> AttributeSpec<T>.withGanttRef(gantt: IGantt): AttributeSpec<T> =
        when (gantt.type) {
            // Does the same as the StructureGanttId overload, but takes the type and id from the
            // gantt itself.
            GanttType.SANDBOX -> withGanttRef(GanttRef(gantt.id, null))
            else -> this
        }
