package com.almworks.structure.gantt.estimate

/**
 * Joins the update parameters of two estimate updates (time tracking and custom estimate) into one update.
 */
interface EstimateUpdateParametersMerger<EstimateUpdateParameters> {
    /**
     * Returns one set of parameters that carries the changes of both arguments.
     */
    fun merge(params1: EstimateUpdateParameters, params2: EstimateUpdateParameters): EstimateUpdateParameters
}
