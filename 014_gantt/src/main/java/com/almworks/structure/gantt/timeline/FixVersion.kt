/*
 * Immutable record of a version's id, name, date and project, compared by all fields.
 */
package com.almworks.structure.gantt.timeline

import com.atlassian.annotations.PublicApi
import java.time.LocalDate

@PublicApi
data class FixVersion(val id: Long, val name: String, val date: LocalDate, val projectKey: String, val projectId: Long)
