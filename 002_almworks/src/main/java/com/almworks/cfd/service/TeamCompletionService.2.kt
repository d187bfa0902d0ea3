package com.almworks.cfd.service

/**
 * C is the loader-specific configuration type passed through to issue loading.
 */
interface TeamCompletionService<C> {
    fun loadDeliveryScope(scopeStructureId: Long, hierarchy: DeliveryHierarchy): DeliveryScope
    fun getDeliveryHierarchy(scopeStructureId: Long, config: C): DeliveryHierarchy
    /**
     * Training data is loaded from trainingStructureId, separately from the delivery scope.
     */
    fun simulateCompletion(deliveryScope: DeliveryScope, trainingStructureId: Long,
                           trainingDays: Int?, simulationParameters: SimulationParameters, config: C): Map<String, TeamSimulationResult>
}

const val NO_TEAM = "No Team"
const val AGGREGATED_TEAM = "Other"
