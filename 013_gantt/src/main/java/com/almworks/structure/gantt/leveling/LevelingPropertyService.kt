package com.almworks.structure.gantt.leveling

/**
 * Key prefixes for stored leveling state and leveling progress.
 */
const val LEVELING_KEY_PREFIX = "gantt.resourceLeveling_"

const val LEVELING_PROGRESS_KEY_PREFIX = "gantt.resourceLevelingProgress_"

const val APPLY_REQUEST_TYPE = "apply"

const val RESET_REQUEST_TYPE = "reset"
