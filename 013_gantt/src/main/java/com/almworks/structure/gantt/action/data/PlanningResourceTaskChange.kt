/*
 * A planning task change whose field and value are both typed to a Jira user.
 */
package com.almworks.structure.gantt.action.data

import com.atlassian.jira.user.ApplicationUser

data class PlanningResourceTaskChange(override val rowId: Long,
                                      override val field: PlanningTaskField<ApplicationUser>,
                                      override val value: ApplicationUser?) : PlanningTaskChange<ApplicationUser>
