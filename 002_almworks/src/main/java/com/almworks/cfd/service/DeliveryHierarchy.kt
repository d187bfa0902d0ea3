/*
 * Holds the epics and stories loaded for one hierarchy.
 */
package com.almworks.cfd.service

data class DeliveryHierarchy(
    val epics: Collection<Epic>,
    val stories: Collection<Story>
)
