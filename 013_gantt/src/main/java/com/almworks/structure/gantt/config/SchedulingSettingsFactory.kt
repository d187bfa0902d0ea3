/*
 * Builds SchedulingSettings for one slice's params. Config caches each result per SliceParams.
 */
package com.almworks.structure.gantt.config

interface SchedulingSettingsFactory {
    fun create(slice: SliceParams): SchedulingSettings
}
