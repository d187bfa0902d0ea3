/*
 * Describes a tracked entity kind: its key, name and maximum count.
 */
package com.almworks.structure.gantt.settings

interface RecentEntityType {
    val entityKey: String
    val entityName: String
    val maxEntities: Int
}
