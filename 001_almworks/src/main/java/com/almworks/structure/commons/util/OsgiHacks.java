package com.almworks.structure.commons.util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;
import org.springframework.context.ApplicationContext;

/**
 * Reaches into another plug-in through OSGi: its bundle and the Spring application context that
 * the bundle publishes as a service.
 */
public class OsgiHacks {
  private static final String APPLICATION_CONTEXT_SERVICE_NAME = "org.springframework.context.service.name";

  /**
   * Calls the function with the application context and the bundle of the plug-in whose bundle has
   * the given symbolic name; either is null when it cannot be found, and the function decides what
   * that means.
   */
  public static <T> T withApplicationContext(@NotNull BundleContext bundleContext, @NotNull String bundleSymbolicName,
    @NotNull Function2E<ApplicationContext, Bundle, T, Exception> function) throws Exception
  {
    Bundle bundle = findBundle(bundleContext, bundleSymbolicName);
    ServiceReference<?> reference = bundle == null ? null : findApplicationContextReference(bundleContext, bundleSymbolicName);
    // getService can give null if the service went away after the lookup; the function then sees a
    // null context and nothing is released.
    ApplicationContext context = reference == null ? null : (ApplicationContext) bundleContext.getService(reference);
    try {
      return function.apply(context, bundle);
    } finally {
      // Released in finally, so the service is given back even when the function throws. This
      // happens only when getService gave a context.
      if (context != null) bundleContext.ungetService(reference);
    }
  }

  @Nullable
  public static Bundle findBundle(@NotNull BundleContext bundleContext, @NotNull String bundleSymbolicName) {
    for (Bundle bundle : bundleContext.getBundles()) {
      // The first bundle with that name wins; with several installed, which one that is depends on
      // the order of getBundles.
      if (bundleSymbolicName.equals(bundle.getSymbolicName())) return bundle;
    }
    return null;
  }

  @Nullable
  private static ServiceReference<?> findApplicationContextReference(BundleContext bundleContext, String bundleSymbolicName)
    throws InvalidSyntaxException
  {
    ServiceReference<?>[] references = bundleContext.getServiceReferences(ApplicationContext.class.getName(),
      "(" + APPLICATION_CONTEXT_SERVICE_NAME + "=" + bundleSymbolicName + ")");
    // getServiceReferences gives null, not an empty array, when nothing matches; with several
    // matches the first is taken.
    return references == null || references.length == 0 ? null : references[0];
  }
}
