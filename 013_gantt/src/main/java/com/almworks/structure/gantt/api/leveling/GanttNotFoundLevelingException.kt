package com.almworks.structure.gantt.api.leveling

/**
 * The gantt asked for does not exist (the public REST answers 404).
 */
class GanttNotFoundLevelingException(message: String?) : ResourceLevelingException(message)
