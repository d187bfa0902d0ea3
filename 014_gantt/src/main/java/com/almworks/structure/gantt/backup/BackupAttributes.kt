package com.almworks.structure.gantt.backup

/**
 * Priorities run 10001 to 10010 with no gaps or repeats, so each backup section keeps its own
 * distinct slot in that range.
 */
object BackupAttributes {
    // common
    const val ID = "id"

    // gantt
    const val GANTTS_BACKUP_PRIORITY = 10001

    // calendar
    const val CALENDARS_BACKUP_PRIORITY = 10002

    // structure config
    const val CONFIGS_BACKUP_PRIORITY = 10003

    //dependencies
    const val DEPENDENCIES_BACKUP_PRIORITY = 10004

    //attributes
    const val ATTRIBUTES_BACKUP_PRIORITY = 10005

    //baselines
    const val BASELINE_BACKUP_PRIORITY = 10006

    //resource attributes
    const val RESOURCE_ATTRIBUTES_BACKUP_PRIORITY = 10007

    //leveling delay
    const val LEVELING_DELAY_BACKUP_PRIORITY = 10008

    //sandbox history trees
    const val SANDBOX_HISTORY_TREE_BACKUP_PRIORITY = 10009

    //sandbox history items
    const val SANDBOX_HISTORY_ITEM_BACKUP_PRIORITY = 10010
}
