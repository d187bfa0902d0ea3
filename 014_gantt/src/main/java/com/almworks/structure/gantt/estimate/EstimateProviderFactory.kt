package com.almworks.structure.gantt.estimate

import com.atlassian.annotations.PublicApi

/**
 * This is the common interface of components to create a [EstimateProvider] instances
 */
@PublicApi
interface EstimateProviderFactory<EstimateUpdateParameters> :
    ConfigDependentProviderFactory<EstimateProvider<EstimateUpdateParameters>>,FixedDurationProviderFactory<EstimateUpdateParameters>,
        DurationConverterProvider
