package com.almworks.jira.structure.art

/**
 * Information about an artificial task.
 *
 * @property structureId ID of the corresponding structure.
 * @property fields Values of the artificial task.
 */
data class ArtificialTask(val structureId: Long, val fields: ArtificialTaskValues)
