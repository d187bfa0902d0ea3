package com.almworks.structure.gantt.backup

/**
 * Decides whether IDs are checked when stored in the restore context or later by
 * LinkedEntityManager.
 */
enum class IdProcessingType {
    /**
     * All generated IDs must be trusted and placed in the context to be processed later by the [com.almworks.structure.gantt.backup.managers.LinkedEntityManager]
     */
    MANUAL,

    /**
     * IDs should be automatically validated (exclude incorrect IDs and remap existing ones) before storing in the context.
     *
     * In this case [com.almworks.structure.gantt.backup.managers.LinkedEntityManager] does not need to validate IDs from the context
     * and doesn't care about IDs assigned in XML.
     */
    AUTO
}
