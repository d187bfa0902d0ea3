package com.almworks.structure.gantt.config

/**
 * Brings a stored configuration to the current form when it is read. The stored forms read here are all current:
 * the older slice query type is kept beside `typeV2` and read by [com.almworks.structure.gantt.config.db.DbConfigDataDto],
 * sections this version does not know are read as unknown and dropped on the next save; so a configuration is
 * given back as it was read.
 */
class GanttConfigMigrationManager {
    /**
     * Returns the same instance, so callers must not count on getting a copy.
     */
    fun migrate(config: GanttConfigDto): GanttConfigDto = config
}
