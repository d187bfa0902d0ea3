/*
 * Completion forecasting runs in steps: build a DeliveryHierarchy from a scope structure, load its
 * DeliveryScope, then simulate with a training structure, giving results keyed by team string.
 */
package com.almworks.cfd.service

interface TeamCompletionService<C> {
    fun getDeliveryHierarchy(
        scopeStructureId: Long,
        config: C,
    ): DeliveryHierarchy

    fun loadDeliveryScope(
        scopeStructureId: Long,
        hierarchy: DeliveryHierarchy
    ): DeliveryScope

    fun simulateCompletion(
        deliveryScope: DeliveryScope,
        trainingStructureId: Long,
        trainingDays: Int?,
        simulationParameters: SimulationParameters,
        config: C,
    ): Map<String, TeamSimulationResult>
}

/**
 * Matches the fallback team text used by the loader.
 */
const val NO_TEAM = "No Team"
const val AGGREGATED_TEAM = "Other"
