/*
 * Builds a ForestIndexSupplier for a structure by putting its unsecured forest source from
 * GanttUtils on the right side of an Either.
 */
@file:JvmName("BaselineHelperKt")

package com.almworks.structure.gantt.baseline

import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.storage.index.ForestIndexSupplier
import com.atlassian.fugue.Either

fun createForestIndexSupplier(structureId: Long, forestService: ForestService): ForestIndexSupplier = ForestIndexSupplier(
    Either.right(GanttUtils.getUnsecuredForestSource(structureId, forestService))
)
