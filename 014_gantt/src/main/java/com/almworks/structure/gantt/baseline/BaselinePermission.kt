package com.almworks.structure.gantt.baseline

/**
 * VIEW, CREATE and EDIT are listed separately, so each can be granted on its own.
 */
enum class BaselinePermission {
    /**
     * User can see baseline dates on the chart
     */
    VIEW,

    /**
     * User can create or delete snapshot
     */
    CREATE,

    /**
     * User can edit snapshot
     */
    EDIT
}
