/*
 * Pairs each planning-task property with how to read it from a PlanningTask and how to stage a new
 * value on a PlanningTaskUpdateBuilder, so change handlers can treat every field through one type.
 * Built-in fields are singleton objects, and custom fields pass both operations to a
 * CustomFieldUpdater. Both reads and writes allow null.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.agile.Sprint
import com.almworks.jira.structure.api.planningtask.PlanningTask
import com.almworks.jira.structure.api.planningtask.PlanningTaskUpdateBuilder
import com.atlassian.jira.user.ApplicationUser
import java.time.LocalDate

/**
 * The interface is sealed, so a when over a field can cover every implementation: the nine objects
 * below plus CustomFieldType.
 */
sealed interface PlanningTaskField<T> {
    /**
     * Returns null when the task has no value for the field. updateValue only stages the value on
     * the builder; nothing is saved until the builder's update() is called, as the estimate
     * handler does.
     */
    fun getValue(planningTask: PlanningTask): T?
    fun updateValue(builder: PlanningTaskUpdateBuilder, value: T?)

    object DueDateFieldType : PlanningTaskField<LocalDate> {
        override fun getValue(planningTask: PlanningTask): LocalDate? = planningTask.dueDate
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: LocalDate?) {
            builder.setDueDate(value)
        }
    }

    object AssigneeFieldType : PlanningTaskField<ApplicationUser> {
        override fun getValue(planningTask: PlanningTask): ApplicationUser? = planningTask.assignee
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: ApplicationUser?) {
            builder.setAssignee(value)
        }
    }

    object ReporterFieldType : PlanningTaskField<ApplicationUser> {
        override fun getValue(planningTask: PlanningTask): ApplicationUser? = planningTask.reporter
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: ApplicationUser?) {
            builder.setReporter(value)
        }
    }

    object SummaryFieldType : PlanningTaskField<String> {
        override fun getValue(planningTask: PlanningTask): String? = planningTask.summary
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: String?) {
            builder.setSummary(value)
        }
    }

    object DescriptionFieldType : PlanningTaskField<String> {
        override fun getValue(planningTask: PlanningTask): String? = planningTask.description
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: String?) {
            builder.setDescription(value)
        }
    }

    object EnvironmentFieldType : PlanningTaskField<String> {
        override fun getValue(planningTask: PlanningTask): String? = planningTask.environment
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: String?) {
            builder.setEnvironment(value)
        }
    }

    /**
     * The estimate is exposed as a Double so it can go through the same Double change path as
     * other numeric fields, but the builder takes a Long.
     */
    object OriginalEstimateFieldType : PlanningTaskField<Double> {
        override fun getValue(planningTask: PlanningTask): Double? = planningTask.originalEstimate?.toDouble()
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: Double?) {
            // toLong truncates toward zero, so 5400.9 is written as 5400. A null value is passed
            // on as null.
            builder.setOriginalEstimate(value?.toLong())
        }
    }

    object RemainingEstimateFieldType : PlanningTaskField<Double> {
        override fun getValue(planningTask: PlanningTask): Double? = planningTask.remainingEstimate?.toDouble()
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: Double?) {
            builder.setRemainingEstimate(value?.toLong())
        }
    }

    object SprintFieldType : PlanningTaskField<Sprint> {
        override fun getValue(planningTask: PlanningTask): Sprint? = planningTask.sprint
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: Sprint?) {
            builder.setSprint(value)
        }
    }

    /**
     * Because this is a data class, two instances that wrap equal updaters compare equal. Both
     * operations forward to the updater unchanged.
     */
    data class CustomFieldType<T>(val customFieldUpdater: CustomFieldUpdater<T>) : PlanningTaskField<T> {
        override fun getValue(planningTask: PlanningTask): T? = customFieldUpdater.getValue(planningTask)
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: T?) = customFieldUpdater.updateValue(builder, value)
    }
}
