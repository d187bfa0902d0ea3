package com.almworks.structure.gantt.estimate

import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicSpi
import java.time.Duration

/**
 * Interface used for creating updates during estimation
 */
@PublicSpi
interface CustomEstimateUpdater<EstimateUpdateParameters> {
    /**
     * A null estimate means the value is removed; failures come back in the Result rather than as
     * exceptions.
     */
    fun update(estimate: Duration?): Result<EstimateUpdateParameters>
}
