package com.almworks.structure.gantt.api.leveling

/**
 * The user may not run, read or stop the leveling of the gantt (the public REST answers 404, as for a missing gantt).
 */
class PermissionDeniedLevelingException(message: String?) : ResourceLevelingException(message)
