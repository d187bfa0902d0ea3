/*
 * Lists toggleable features, each pairing a string key with a default on/off state.
 */
package com.almworks.structure.gantt.settings

enum class GanttFeature(val featureKey: String, val defaultState: Boolean) {
    RESOURCE_LEVELING("resourceLeveling", true)
}
