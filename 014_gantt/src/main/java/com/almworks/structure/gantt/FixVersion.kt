package com.almworks.structure.gantt

import java.time.LocalDate

/**
 * A fix version for chart purposes
 *
 * @property id version ID
 * @property name version name
 * @property date release date, if set
 * @property projectKey project key to which this version belongs
 * @property projectId project ID to which this version belongs
 */
data class FixVersion(val id: Long, val name: String, val date: LocalDate?, val projectKey: String, val projectId: Long)
