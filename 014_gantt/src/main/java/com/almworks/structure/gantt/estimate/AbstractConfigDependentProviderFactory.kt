package com.almworks.structure.gantt.estimate

/**
 * A [ConfigDependentProviderFactory] that picks the provider's type from the estimation settings: both time tracking
 * and a custom estimate on give the combined provider, a custom estimate alone its provider, else time tracking.
 */
abstract class AbstractConfigDependentProviderFactory<Provider> : ConfigDependentProviderFactory<Provider> {
    protected abstract fun createDelegatingProvider(config: EstimationSettings): Provider

    protected abstract fun createTTProvider(config: EstimationSettings): Provider

    protected abstract fun createCEProvider(config: EstimationSettings): Provider

    override fun createProvider(settings: EstimationSettings): Provider = createProviderOfType(
        when {
            // Must come before the custom-estimate-only branch, which would also match when both
            // are on. With both off, time tracking is still chosen.
            settings.isCustomEstimateEnabled && settings.isTimeTrackingEnabled -> EstimateType.COMBINED
            settings.isCustomEstimateEnabled -> EstimateType.CUSTOM_FIELD
            else -> EstimateType.TIME_TRACKING
        },
        settings
    )

    /**
     * An exhaustive when over EstimateType, so a new type won't compile until it is given a
     * provider here.
     */
    override fun createProviderOfType(type: EstimateType, settings: EstimationSettings): Provider = when (type) {
        EstimateType.COMBINED -> createDelegatingProvider(settings)
        EstimateType.CUSTOM_FIELD -> createCEProvider(settings)
        EstimateType.TIME_TRACKING -> createTTProvider(settings)
    }
}
