/*
 * A valid response always has a null errorMessage, while an invalid one always carries one; both
 * may omit the version.
 */
@file:JvmName("GanttStructureCheckerResponseKt")

package com.almworks.structure.gantt.checker.rest

fun createValidResponse(structureVersion: String? = null): GanttStructureCheckerResponse =
        GanttStructureCheckerResponse(structureVersion, null)

fun createInvalidResponse(errorMessage: String, structureVersion: String? = null): GanttStructureCheckerResponse =
        GanttStructureCheckerResponse(structureVersion, errorMessage)
