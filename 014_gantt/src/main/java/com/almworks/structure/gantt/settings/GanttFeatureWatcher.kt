/*
 * Answers whether feature states changed; instances come from GanttFeatures.createFeatureWatcher.
 */
package com.almworks.structure.gantt.settings

import com.atlassian.annotations.PublicSpi

@PublicSpi
interface GanttFeatureWatcher {
    fun hasChangedFeatures(): Boolean
}
