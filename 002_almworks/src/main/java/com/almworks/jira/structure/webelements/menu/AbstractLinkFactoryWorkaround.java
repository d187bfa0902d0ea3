/*
 * Stands in for a link factory whose real code lives in the enabled
 * "com.almworks.jira.structure:helper" plugin module. It calls that factory's getLinks through
 * reflection. The real factory is found by calling the helper's "get" + class name method, then
 * cached behind a weak reference, so the garbage collector may drop it and the next call looks it
 * up again. If a call fails with IllegalStateException or the Spring OSGi destroyed-proxy
 * exception, the cache is dropped and the call is retried once with a fresh lookup. When the
 * helper or factory cannot be found, an empty list is returned instead.
 */
package com.almworks.jira.structure.webelements.menu;

import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.util.Util;
import com.atlassian.jira.plugin.webfragment.SimpleLinkFactory;
import com.atlassian.jira.plugin.webfragment.descriptors.SimpleLinkFactoryModuleDescriptor;
import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.PluginAccessor;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JIRA bug JRA-26666 workaround
 */
public abstract class AbstractLinkFactoryWorkaround implements SimpleLinkFactory {
  private static final Logger logger = LoggerFactory.getLogger(AbstractLinkFactoryWorkaround.class);

  /**
   * Volatile, so concurrent requests see the latest cached reference. Every reader copies the
   * field into a local once, because retry may set it to null at any moment.
   */
  private volatile WeakReference<RealFactoryDelegate> myDelegate;
  /**
   * Suffix for the helper getter name. For example, "FavoriteStructureLinkFactory" leads to a call
   * of getFavoriteStructureLinkFactory().
   */
  private final String myFactoryClassName;
  private final PluginAccessor myPluginAccessor;

  public AbstractLinkFactoryWorkaround(String factoryClassName, PluginAccessor pluginAccessor) {
    myFactoryClassName = factoryClassName;
    myPluginAccessor = pluginAccessor;
  }

  @Override
  public void init(@Nullable SimpleLinkFactoryModuleDescriptor descriptor) {
  }

  @Override
  @Nonnull
  public List<SimpleLink> getLinks(@Nullable ApplicationUser user, @Nonnull Map<String, Object> params) {
    RealFactoryDelegate delegate = getDelegate();
    if (delegate == null) {
      return Collections.emptyList();
    }
    try {
      // Runtime exceptions thrown by the real getLinks reach this point unwrapped, so the class
      // checks below see the actual exception type.
      return delegate.call(user, params);
    } catch (RuntimeException e) {
      // the proxy exception is recognized by its class name
      if (e instanceof IllegalStateException || e.getClass().getName().equals("org.springframework.osgi.service.importer.ServiceProxyDestroyedException")) {
        // Only one retry is made. A StructureStoppedException from it gives an empty list, and any
        // other exception from the retry propagates.
        try {
          return retry(user, params);
        } catch (StructureStoppedException ex) {
          return Collections.emptyList();
        }
      } else {
        // Runtime exceptions of any other kind are rethrown unchanged, with no retry.
        throw e;
      }
    }
  }

  // drops the cached delegate and calls a freshly looked-up one
  private List<SimpleLink> retry(ApplicationUser user, Map<String, Object> params) {
    logger.warn("--> JIRA bug JRA-26666 workaround: recreating link factory reference");
    WeakReference<RealFactoryDelegate> ref = myDelegate;
    if (ref != null) {
      // Clearing the shared reference also makes other threads that read this same reference see
      // null, so they look the factory up again too.
      ref.clear();
    }
    // Setting the field to null makes getDelegate skip the cache and do a full lookup.
    myDelegate = null;
    RealFactoryDelegate delegate = getDelegate();
    if (delegate == null) {
      return Collections.emptyList();
    }
    return delegate.call(user, params);
  }

  @Nullable
  private RealFactoryDelegate getDelegate() {
    WeakReference<RealFactoryDelegate> ref = myDelegate;
    if (ref != null) {
      // get() returns null once the delegate has been collected or cleared by retry; both cases
      // fall through to a fresh lookup.
      RealFactoryDelegate delegate = ref.get();
      if (delegate != null) {
        return delegate;
      }
    }
    // This lookup runs on every cache miss, so a re-enabled helper module is picked up again
    // later.
    ModuleDescriptor descriptor = myPluginAccessor.getEnabledPluginModule("com.almworks.jira.structure:helper");
    if (descriptor == null) {
      logger.warn("cannot produce structure links: structure help module is not available");
      return null;
    }
    // A null module here is treated the same way as a missing descriptor.
    Object module = Util.getModuleSafe(Object.class, descriptor);
    if (module == null) {
      logger.warn("cannot produce structure links: structure help module is null");
      return null;
    }
    RealFactoryDelegate delegate = RealFactoryDelegate.create(module, myFactoryClassName);
    if (delegate == null) {
      return null; // already logged
    }
    // Concurrent lookups can each build a delegate. The last write wins, and the others are simply
    // used once.
    myDelegate = new WeakReference<RealFactoryDelegate>(delegate);
    return delegate;
  }

  /**
   * Pairs the real factory object with its public getLinks(ApplicationUser, Map) method, so later
   * calls skip the reflective lookup.
   */
  private static class RealFactoryDelegate {
    private final Object myObject;
    private final Method myMethod;

    private RealFactoryDelegate(Object object, Method method) {
      myObject = object;
      myMethod = method;
    }

    public List<SimpleLink> call(ApplicationUser user, Map<String, Object> params) {
      try {
        // Only the List type of the result is checked at run time; element types are not. A
        // non-list result is caught below and turned into an empty list.
        return (List<SimpleLink>) myMethod.invoke(myObject, user, params);
      } catch (ClassCastException e) {
        logger.warn("could not call delegate link factory: " + e);
        return Collections.emptyList();
      } catch (IllegalAccessException e) {
        logger.warn("could not call delegate link factory: " + e);
        return Collections.emptyList();
      } catch (InvocationTargetException e) {
        // InvocationTargetException wraps whatever getLinks threw. Runtime causes are rethrown as
        // they are so the outer getLinks can decide whether to retry; checked causes are only
        // logged.
        Throwable cause = e.getCause();
        if (cause instanceof RuntimeException) {
          throw ((RuntimeException) cause);
        } else {
          logger.warn("could not call delegate link factory: " + e);
          return Collections.emptyList();
        }
      }
    }

    @Nullable
    public static RealFactoryDelegate create(Object helper, String factoryClassName) {
      try {
        String heplerMethodName = "get" + factoryClassName;
        // getMethod finds only public methods, here the no-argument getter on the helper's runtime
        // class.
        Method getter = helper.getClass().getMethod(heplerMethodName);
        Object factory = getter.invoke(helper);
        if (factory == null) {
          logger.warn("got null " + factoryClassName + " from helper");
          return null;
        }
        // The parameter types must match exactly, ApplicationUser then Map; any other signature
        // ends in the catch below.
        Method method = factory.getClass().getMethod("getLinks", ApplicationUser.class, Map.class);
        return new RealFactoryDelegate(factory, method);
      } catch (Exception e) {
        logger.warn("could not get " + factoryClassName + " from helper: " + e);
        return null;
      }
    }
  }
}
