/*
 * Turns estimation settings into a FixedDurationProvider that reads and writes fixed durations.
 */
package com.almworks.structure.gantt.estimate

interface FixedDurationProviderFactory<IssueInputParameters> {

    fun createFixedDurationProvider(settings: EstimationSettings): FixedDurationProvider<IssueInputParameters>

}
