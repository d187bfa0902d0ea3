package com.almworks.structure.gantt.estimate

/**
 * Creates [Provider] instances. The provider construction depends on config calculated from estimate settings.
 */
interface ConfigDependentProviderFactory<Provider> {
    fun createProvider(settings: EstimationSettings): Provider
    /**
     * Builds a provider for the given estimate type rather than the one chosen by the settings.
     */
    fun createProviderOfType(type: EstimateType, settings: EstimationSettings): Provider
}
