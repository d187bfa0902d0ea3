/*
 * Contract for building graph dump data for a structure id, returned as a possibly empty Optional;
 * it may throw StructureException.
 */
package com.almworks.structure.gantt.services

import com.almworks.jira.structure.api.error.StructureException
import java.util.Optional

interface GraphDumpDataProvider {
  @Throws(StructureException::class)
  fun createDumpData(structureId: Long): Optional<GraphDumpData>
}
