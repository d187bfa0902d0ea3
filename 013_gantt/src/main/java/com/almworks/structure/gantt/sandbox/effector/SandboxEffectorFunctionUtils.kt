package com.almworks.structure.gantt.sandbox.effector

import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.assembly.GanttAssembly
import com.almworks.structure.gantt.attributes.BarSandboxFlag
import com.almworks.structure.gantt.attributes.GanttAttributes
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.SchedulingSettings

/**
 * Returns null when the assembly has no type for the row; otherwise maps the bar type, refining
 * tasks by sprint and backlog state.
 */
fun resolveBarType(
    rowId: Long,
    sandboxAttributes: List<SandboxAttributeData>,
    mainAttribute: GanttAttributes?,
    assembly: GanttAssembly,
    config: Config<*>
): EffectorBarType? {
    val barType = assembly.getType(rowId)
    val sc = config.getSchedulingSettings(rowId)
    return barType?.let {
        when(it) {
            BarType.MILESTONE -> EffectorBarType.MILESTONE
            BarType.GROUP -> EffectorBarType.GROUP
            BarType.NONE -> EffectorBarType.NONE
            BarType.TASK -> {
                val sprintUsed = sc.isSprintUsed
                //without main gantt attributes or when sprints are not used the task is a regular task
                if(mainAttribute == null || !sprintUsed) {
                    //by default task are displayed at main gantt as regular tasks
                    return EffectorBarType.TASK
                }

                // An auto-scheduled main bar never counts as using a sprint, even if its sprint
                // flag is set.
                val mainAttributeSprintUsed = !mainAttribute.isAutoScheduled && mainAttribute.isSprintUsed
                val mainAttributeFallsIntoBacklog = fallsIntoBacklog(
                    mainAttribute.isAutoScheduled,
                    mainAttribute.manualStart, mainAttribute.manualFinish,
                    sc)

                val mainGanttType = if(!mainAttributeSprintUsed && !mainAttributeFallsIntoBacklog) {
                    EffectorBarType.TASK
                } else {
                    EffectorBarType.AGILE_TASK
                }

                // Only the first internal entry is used; with none, the type from main attributes
                // is returned directly.
                val data = sandboxAttributes.firstOrNull {
                    it is SandboxAttributeData.InternalAttributeData
                    } as? SandboxAttributeData.InternalAttributeData ?:
                    return mainGanttType

                val (sandboxAttribute, sandboxedFlags) = data

                // Any one of these flags means the sandbox may change scheduling, so the type is
                // recomputed from merged values.
                if (setOf(
                        BarSandboxFlag.SPRINT_SANDBOXED,
                        BarSandboxFlag.START_SANDBOXED,
                        BarSandboxFlag.FINISH_SANDBOXED,
                        BarSandboxFlag.AUTO_SCHEDULED_SANDBOXED
                    ).any { sandboxedFlags.contains(it) }) {
                    //if sprint is sandboxed then get it from sandboxed attribute
                    //otherwise use the value computed from main attributes
                    val sprintUsed = if (sandboxedFlags.contains(BarSandboxFlag.SPRINT_SANDBOXED))
                        // A null or zero sprint id both mean no sprint.
                        sandboxAttribute.sprintId.let {
                            return@let it != null && it != 0L
                        }
                    else
                        mainAttributeSprintUsed

                    val manualStart = if (sandboxedFlags.contains(BarSandboxFlag.START_SANDBOXED)) {
                        //if start is sandboxed the use sandboxed value
                        sandboxAttribute.manualStart
                    }
                    else {
                        //if start is not sandboxed then it depends on main dates
                        //if main task uses a sprint then ignore main dates, otherwise use them
                        if (!mainAttribute.isAutoScheduled) {
                            // A main bar on a sprint has its manual dates ignored, so start is
                            // treated as absent.
                            if (mainAttributeSprintUsed) {
                                null
                            } else {
                                mainAttribute.manualStart
                            }
                        } else null
                    }

                    // Unlike start, this checks the raw main sprint flag, so an auto-scheduled or
                    // sprint-flagged main bar gives no finish.
                    val manualFinish = if (sandboxedFlags.contains(BarSandboxFlag.FINISH_SANDBOXED)) {
                        //if finish is sandboxed then use sandboxed value
                        sandboxAttribute.manualFinish
                    }
                    else {
                        //if finish is not sandboxed then use main gantt
                        //if main task uses a sprint then ignore main dates, otherwise use them
                        if (mainAttribute.isAutoScheduled || mainAttribute.isSprintUsed) null
                        else mainAttribute.manualFinish
                    }

                    //sandboxed value if present, otherwise the main gantt value
                    val isAutoScheduled = sandboxAttribute.isAutoScheduled ?: mainAttribute.isAutoScheduled

                    // A sprint places the bar only when manual, and either no manual dates exist
                    // or sprint is preferred over dates; e.g. manual with start set and sprint not
                    // preferred gives false.
                    val sprintUsedAfter = !isAutoScheduled && sprintUsed && ( (manualStart == null && manualFinish == null) ||
                            sc.isSprintPreferred )

                    val fallsInBacklog = fallsIntoBacklog(isAutoScheduled, manualStart, manualFinish, sc)

                    if(!fallsInBacklog && !sprintUsedAfter) EffectorBarType.TASK else EffectorBarType.AGILE_TASK
                } else {
                    //if there are no sandboxed gantt attributes
                    //then it means that we can use type based on main attributes
                    mainGanttType
                }

            }
        }
    }
}

/**
 * A manual bar with neither date falls into the backlog only when a backlog board is configured.
 */
private fun fallsIntoBacklog(isAutoScheduled: Boolean,
                     manualStart: Any?,
                     manualFinish: Any?,
                     schedulingSettings: SchedulingSettings
                     ) = !isAutoScheduled && manualStart == null && manualFinish == null &&
                                            schedulingSettings.backlogBoard != null
