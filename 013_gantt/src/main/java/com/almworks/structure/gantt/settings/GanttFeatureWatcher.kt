/*
 * Returned by GanttFeatures.createFeatureWatcher; reports through one method whether feature
 * states have changed.
 */
package com.almworks.structure.gantt.settings

interface GanttFeatureWatcher {
    fun hasChangedFeatures(): Boolean
}
