/*
 * Registers a JAX-RS DynamicFeature that the runtime calls once per resource method while it
 * builds the REST application. The feature holds no state and hands each call to the shared
 * interceptor configurator.
 */
package com.almworks.jira.structure.rest.feature;

import com.almworks.structure.commons.rest.interceptor.InterceptorDynamicBindingConfigurator;

import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.ext.Provider;

@Provider
public class InterceptorDynamicBindingFeature implements DynamicFeature {
//---------------------------------------------------------------------------------------------------------------------

	@Override
	public void configure(ResourceInfo resourceInfo, FeatureContext context) {
		// Passes the resource method and its context on unchanged, so this feature decides no
		// bindings itself.
		InterceptorDynamicBindingConfigurator.configure(resourceInfo, context);
	}
}
