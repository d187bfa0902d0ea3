/*
 * Constants shared by the sprint change handler: the missing-issue id and the attribute name.
 */
@file:JvmName("JiraSprintChangeHandlerKt")

package com.almworks.structure.gantt.action.data

const val ISSUE_NOT_FOUND = 0L

const val SPRINT = "sprint"
