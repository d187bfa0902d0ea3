/*
 * Answers whether a given feature is on and creates watchers that report feature-state changes.
 */
package com.almworks.structure.gantt.settings

interface GanttFeatures {

    fun isEnabled(feature: GanttFeature): Boolean

    fun createFeatureWatcher(): GanttFeatureWatcher

}
