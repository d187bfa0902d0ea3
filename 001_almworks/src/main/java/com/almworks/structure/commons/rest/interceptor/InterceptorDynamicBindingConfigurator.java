package com.almworks.structure.commons.rest.interceptor;

import java.lang.reflect.Method;

import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Binds to a resource method the interceptors that its {@link InterceptorDynamicBinding} names; an interceptor
 * class that the host cannot load (it is built for another host version) is left out.
 */
public class InterceptorDynamicBindingConfigurator {
  private static final Logger logger = LoggerFactory.getLogger(InterceptorDynamicBindingConfigurator.class);

  public static void configure(ResourceInfo resourceInfo, FeatureContext context) {
    Class<?> resourceClass = resourceInfo.getResourceClass();
    // The method's binding wins over the class's, and the class's over the package's; the nearest
    // one is used alone and they are never merged.
    InterceptorDynamicBinding binding = find(resourceInfo.getResourceMethod(), resourceClass);
    if (binding == null) return;
    // Names are resolved through the resource class's loader, not through this class's.
    ClassLoader loader = resourceClass.getClassLoader();
    for (String name : binding.value()) {
      try {
        // With initialize set to true the class's static initializer runs here, so a class whose
        // dependencies are absent fails now, as a LinkageError, rather than when the interceptor
        // first runs.
        context.register(Class.forName(name, true, loader));
      } catch (ClassNotFoundException | LinkageError e) {
        logger.debug("interceptor {} is not available on this host", name);
      }
    }
  }

  @Nullable
  private static InterceptorDynamicBinding find(@Nullable Method method, @Nullable Class<?> resourceClass) {
    // A null method falls back to the class and then to its package.
    InterceptorDynamicBinding binding = method == null ? null : method.getAnnotation(InterceptorDynamicBinding.class);
    if (binding == null && resourceClass != null) {
      binding = resourceClass.getAnnotation(InterceptorDynamicBinding.class);
      if (binding == null && resourceClass.getPackage() != null) {
        binding = resourceClass.getPackage().getAnnotation(InterceptorDynamicBinding.class);
      }
    }
    return binding;
  }
}
