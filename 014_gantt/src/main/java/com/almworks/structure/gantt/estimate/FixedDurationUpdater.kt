/*
 * Public extension point that turns a fixed duration, or null, into update parameters wrapped in a
 * Result.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicSpi
import java.time.Duration

@PublicSpi
interface FixedDurationUpdater<EstimateUpdateParameters> {

    fun update(duration: Duration?): Result<EstimateUpdateParameters>

}
