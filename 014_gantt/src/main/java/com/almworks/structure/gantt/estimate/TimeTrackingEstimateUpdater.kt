/*
 * Extension point turning a new estimate, or null, and the time spent into update parameters
 * inside a Result.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicSpi
import java.time.Duration

@PublicSpi
interface TimeTrackingEstimateUpdater<EstimateUpdateParameters> {

    fun update(estimate: Duration?, timeSpent: Duration): Result<EstimateUpdateParameters>

}
