package com.almworks.cfd.rest.data

/**
 * A forecast request: the structure to forecast, the structure to learn from, the configuration,
 * the number of runs, per-team adjustments and the ignore threshold in percent.
 */
class RestSimulationParameters {
    var scopeStructureId: Long? = null
    var trainingStructureId: Long? = null
    var config: RestStructureAgileHierarchyConfig? = null
    var simulations: Int? = null
    var adjustments: Map<String, RestAdjustment>? = null
    /**
     * Percent, as in the gadget request's ignoreThreshold; null when the request omits it.
     */
    var ignoreThreshold: Int? = null
}
