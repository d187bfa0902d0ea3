/*
 * Loads epics and stories for a structure using loader-specific configuration.
 */
package com.almworks.cfd.service

interface DeliveryHierarchyLoader<in ConfigType> {
    fun loadIssues(structureId: Long, config: ConfigType): DeliveryHierarchy
}
