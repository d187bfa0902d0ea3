/*
 * Lookup tables map core attribute spec ids to the planning task field types that may be written
 * for non-custom fields, grouped by value type: date, number, string and user. The change
 * factory's lookup rejects any id missing from the relevant table with a GanttException.
 */
@file:JvmName("StructurePlanningTaskChangeFactoryKt")

package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.CoreAttributeSpecs
import com.atlassian.jira.user.ApplicationUser

internal val PLANNING_TASK_LOCAL_DATE_FIELDS: Map<String, PlanningTaskField.DueDateFieldType> = mapOf(
    CoreAttributeSpecs.DUEDATE.id to PlanningTaskField.DueDateFieldType
)

internal val PLANNING_TASK_NUMBER_FIELDS: Map<String, PlanningTaskField<Double>> = mapOf(
    CoreAttributeSpecs.ORIGINAL_ESTIMATE.id to PlanningTaskField.OriginalEstimateFieldType,
    CoreAttributeSpecs.REMAINING_ESTIMATE.id to PlanningTaskField.RemainingEstimateFieldType
)

/**
 * Besides summary and description, the plain "environment" id is accepted for string writes and
 * for non-user resource fields.
 */
internal val PLANNING_TASK_STRING_FIELDS: Map<String, PlanningTaskField<String>> = mapOf(
    CoreAttributeSpecs.SUMMARY.id to PlanningTaskField.SummaryFieldType,
    CoreAttributeSpecs.DESCRIPTION.id to PlanningTaskField.DescriptionFieldType,
    "environment" to PlanningTaskField.EnvironmentFieldType
)

internal val PLANNING_TASK_USER_FIELDS: Map<String, PlanningTaskField<ApplicationUser>> = mapOf(
    CoreAttributeSpecs.ASSIGNEE.id to PlanningTaskField.AssigneeFieldType,
    CoreAttributeSpecs.REPORTER.id to PlanningTaskField.ReporterFieldType
)
