package com.almworks.structure.gantt.web

import com.atlassian.jira.web.action.JiraWebActionSupport

/**
 * Base of the add-on's web actions: the texts of its views are asked for under this class's name.
 */
abstract class GanttActionSupport : JiraWebActionSupport()
