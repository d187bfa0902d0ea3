/*
 * Declares lookup of a Gantt's Config by id, which may throw StructureException.
 */
package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.error.StructureException

interface SlicesProvider {
	@Throws(StructureException::class)
	operator fun get(ganttId: Long): Config
}
