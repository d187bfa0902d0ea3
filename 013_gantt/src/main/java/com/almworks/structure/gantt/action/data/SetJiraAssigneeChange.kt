/*
 * Bar change setting a row's assignee through an attribute spec; userName is nullable.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec

data class SetJiraAssigneeChange(override val rowId: Long, val spec: AttributeSpec<*>, val userName: String?) :
    BarAttributeChange
