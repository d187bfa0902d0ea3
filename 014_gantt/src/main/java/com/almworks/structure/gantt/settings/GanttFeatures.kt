/*
 * Checks whether a GanttFeature is enabled and creates GanttFeatureWatcher instances.
 */
package com.almworks.structure.gantt.settings

import com.atlassian.annotations.PublicApi

@PublicApi
interface GanttFeatures {

    fun isEnabled(feature: GanttFeature): Boolean

    fun createFeatureWatcher(): GanttFeatureWatcher

}
