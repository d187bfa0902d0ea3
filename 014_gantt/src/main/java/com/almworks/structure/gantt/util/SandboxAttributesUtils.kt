/*
 * Picks which sandbox flags of a bar's attributes apply to its node kind: tasks keep the agile or
 * full task set, and milestones keep only auto-scheduling and milestone flags. When zero-duration
 * milestones are allowed, a milestone also keeps a sandboxed fixed duration or estimate that is
 * exactly zero and not being cleared.
 */
package com.almworks.structure.gantt.util

import com.almworks.structure.gantt.attributes.AttributeFlags
import com.almworks.structure.gantt.attributes.BarSandboxFlag
import com.almworks.structure.gantt.attributes.BarSandboxFlag.*
import com.almworks.structure.gantt.attributes.ClearAttributeFlag.CLEAR_ESTIMATE
import com.almworks.structure.gantt.attributes.ClearAttributeFlag.CLEAR_FIXED_DURATION
import com.almworks.structure.gantt.attributes.GanttAttributes
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.graph.Milestone
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.graph.Task
import java.time.Duration

/**
 * Task flags used when sprints are in use; leveling flags are left out.
 */
private val AGILE_TASK_ATTRIBUTE_FLAG = AttributeFlags.of(SPRINT_SANDBOXED, RESOURCE_SANDBOXED, FIXED_DURATION_SANDBOXED, AUTO_SCHEDULED_SANDBOXED, ESTIMATE_SANDBOXED, MAX_UNITS_SANDBOXED, START_SANDBOXED, FINISH_SANDBOXED)

/**
 * Full task set: the agile flags plus leveling priority and delay.
 */
private val TASK_ATTRIBUTE_FLAGS = AGILE_TASK_ATTRIBUTE_FLAG + AttributeFlags.of(LEVELING_PRIORITY_SANDBOXED, LEVELING_DELAY_SANDBOXED)

private val MILESTONE_ATTRIBUTE_FLAGS = AttributeFlags.of(AUTO_SCHEDULED_SANDBOXED, MILESTONE_SANDBOXED)

/**
 * @return empty attribute flags for nodes that are neither tasks nor milestones.
 */
fun getSandboxedAttributes(attr: GanttAttributes, node: Node, useSprint: Boolean,
    config: Config<*>
): AttributeFlags<BarSandboxFlag> {
    val sandbox = attr.sandboxFlags
    val changed = attr.attributeFlags
    return when {
        node is Task -> {
            val flags = if (useSprint) AGILE_TASK_ATTRIBUTE_FLAG else TASK_ATTRIBUTE_FLAGS
            AttributeFlags.of(sandbox.intersect(flags))
        }
        node is Milestone -> {
            val milestoneFlags = AttributeFlags.of(sandbox.intersect(MILESTONE_ATTRIBUTE_FLAGS))
            config.let {
                if (!it.base.getAllowZeroDurationMilestones()) milestoneFlags
                else {
                    // A value counts only if its sandbox flag is set and no clear flag is pending;
                    // otherwise it becomes null and the zero check below fails.
                    val duration = attr.duration
                        ?.takeIf { sandbox.contains(FIXED_DURATION_SANDBOXED) && !changed.contains(CLEAR_FIXED_DURATION) }
                    val estimate = attr.estimate
                        ?.takeIf { sandbox.contains(ESTIMATE_SANDBOXED) && !changed.contains(CLEAR_ESTIMATE) }
                    var result = milestoneFlags
                    // Adds back the flag, which the milestone intersection dropped, only for an
                    // exact zero; for example, a sandboxed one-hour duration stays out.
                    if (duration == Duration.ZERO) {
                        result += FIXED_DURATION_SANDBOXED
                    }
                    if (estimate == Duration.ZERO) {
                        result += ESTIMATE_SANDBOXED
                    }
                    result
                }
            }
        }
        else -> AttributeFlags.of<BarSandboxFlag>()
    }
}
