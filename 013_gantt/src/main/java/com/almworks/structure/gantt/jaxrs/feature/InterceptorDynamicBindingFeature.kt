/*
 * A JAX-RS dynamic feature, found through @Provider, that hands each resource method's binding
 * setup to the shared interceptor configurator, so interceptors are attached per resource method.
 */
package com.almworks.structure.gantt.jaxrs.feature

import com.almworks.structure.commons.rest.interceptor.InterceptorDynamicBindingConfigurator
import javax.ws.rs.container.DynamicFeature
import javax.ws.rs.container.ResourceInfo
import javax.ws.rs.core.FeatureContext
import javax.ws.rs.ext.Provider

@Provider
public class InterceptorDynamicBindingFeature : DynamicFeature {

    override fun configure(resourceInfo: ResourceInfo, context: FeatureContext) {
        InterceptorDynamicBindingConfigurator.configure(resourceInfo, context)
    }

}
