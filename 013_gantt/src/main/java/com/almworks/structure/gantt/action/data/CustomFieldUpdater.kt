package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.planningtask.PlanningTask
import com.almworks.jira.structure.api.planningtask.PlanningTaskUpdateBuilder
import com.almworks.jira.structure.generic.GenericItemFieldAccessor
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.user.ApplicationUser
import java.time.LocalDate
import java.util.Date

/**
 * Reads and writes one custom field of a planning task. The API's planning task has no custom field getters, so the
 * value is read from the task's structure field of the custom field's id, as the main plug-in's task offers it.
 */
sealed interface CustomFieldUpdater<T> {
    /**
     * The interface is sealed, so every field kind is one of the classes below.
     */
    val customField: CustomField

    fun getValue(planningTask: PlanningTask): T?
    fun updateValue(builder: PlanningTaskUpdateBuilder, value: T?)

    data class CustomFieldLocalDateUpdater(override val customField: CustomField) : CustomFieldUpdater<LocalDate> {
        // A value of another type reads as null rather than throwing, through as?.
        override fun getValue(planningTask: PlanningTask): LocalDate? = readValue(planningTask, customField) as? LocalDate
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: LocalDate?) {
            builder.setDateCustomFieldValue(value, customField)
        }
    }

    data class CustomFieldDateTimeUpdater(override val customField: CustomField) : CustomFieldUpdater<Date> {
        override fun getValue(planningTask: PlanningTask): Date? = readValue(planningTask, customField) as? Date
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: Date?) {
            builder.setDateTimeCustomFieldValue(value, customField)
        }
    }

    data class CustomFieldNumberUpdater(override val customField: CustomField) : CustomFieldUpdater<Double> {
        /**
         * Any Number is converted: a stored 3 (as a Long) reads as 3.0.
         */
        override fun getValue(planningTask: PlanningTask): Double? = (readValue(planningTask, customField) as? Number)?.toDouble()
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: Double?) {
            builder.setNumberCustomFieldValue(value, customField)
        }
    }

    data class CustomFieldStringUpdater(override val customField: CustomField) : CustomFieldUpdater<String> {
        override fun getValue(planningTask: PlanningTask): String? = readValue(planningTask, customField) as? String
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: String?) {
            builder.setTextCustomFieldValue(value, customField)
        }
    }

    data class CustomFieldUserUpdater(override val customField: CustomField) : CustomFieldUpdater<ApplicationUser> {
        override fun getValue(planningTask: PlanningTask): ApplicationUser? = readValue(planningTask, customField) as? ApplicationUser
        override fun updateValue(builder: PlanningTaskUpdateBuilder, value: ApplicationUser?) {
            builder.setSingleUserCustomFieldValue(value, customField)
        }
    }
}

private fun readValue(planningTask: PlanningTask, customField: CustomField): Any? {
    // A task that is not a GenericItemFieldAccessor gives null, so every getValue then returns
    // null.
    val accessor = planningTask as? GenericItemFieldAccessor ?: return null
    // Fields are matched by id and the first match is taken. A task without the field gives null.
    val field = accessor.getFields<Any>().firstOrNull { it.id == customField.id } ?: return null
    return accessor.getFieldValue(field)
}
