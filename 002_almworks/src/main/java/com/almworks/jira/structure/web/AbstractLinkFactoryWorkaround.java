/*
 * A link factory shell that forwards getLinks by reflection to a factory obtained from the enabled
 * plugin module com.almworks.jira.structure:helper. The helper's getter is found by name ("get"
 * plus the class name given to the constructor). The factory's getLinks(User, Map) method is then
 * cached together with the factory in a RealFactoryDelegate, held through a weak reference. If a
 * call fails with IllegalStateException or a Spring OSGi ServiceProxyDestroyedException, the
 * cached delegate is dropped and looked up once more. Failing to find the module or the factory
 * yields an empty link list rather than an exception.
 */
package com.almworks.jira.structure.web;

import com.almworks.jira.structure.api.UserCompat;
import com.almworks.jira.structure.services.StructureStoppedException;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.component.ComponentAccessor;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractLinkFactoryWorkaround implements SimpleLinkFactory {
  private static final Logger logger = LoggerFactory.getLogger(AbstractLinkFactoryWorkaround.class);

  /**
   * Volatile so every request thread sees the latest cache. Weak, so once the garbage collector
   * clears it, getDelegate looks the factory up again.
   */
  private volatile WeakReference<RealFactoryDelegate> myDelegate;
  private final String myFactoryClassName;

  public AbstractLinkFactoryWorkaround(String factoryClassName) {
    myFactoryClassName = factoryClassName;
  }

  @Override
  public void init(SimpleLinkFactoryModuleDescriptor descriptor) {
  }

  @Override
  public List<SimpleLink> getLinks(ApplicationUser applicationUser, Map<String, Object> params) {
    User user = UserCompat.from(applicationUser);
    RealFactoryDelegate delegate = getDelegate();
    if (delegate == null)
      return Collections.emptyList();
    try {
      return delegate.call(user, params);
    } catch (RuntimeException e) {
      // Matched by class name rather than instanceof, so no Spring OSGi class has to be loadable
      // here.
      if (e instanceof IllegalStateException ||
          e.getClass().getName().equals("org.springframework.osgi.service.importer.ServiceProxyDestroyedException"))
      {
        try {
          return retry(user, params);
        } catch (StructureStoppedException ex) {
          return Collections.emptyList();
        }
      }
      // Any other runtime exception is rethrown unchanged, with no retry.
      throw e;
    }
  }

  private List<SimpleLink> retry(User user, Map<String, Object> params) {
    logger.warn("--> JIRA bug JRA-26666 workaround: recreating link factory reference");
    WeakReference<RealFactoryDelegate> ref = myDelegate;
    if (ref != null)
      ref.clear();
    // Clearing and nulling the cache forces getDelegate below to do a fresh lookup instead of
    // reusing the stale delegate.
    myDelegate = null;
    RealFactoryDelegate delegate = getDelegate();
    if (delegate == null)
      return Collections.emptyList();
    return delegate.call(user, params);
  }

  private RealFactoryDelegate getDelegate() {
    WeakReference<RealFactoryDelegate> ref = myDelegate;
    if (ref != null) {
      RealFactoryDelegate delegate = ref.get();
      if (delegate != null)
        return delegate;
    }
    final PluginAccessor paMan = ComponentAccessor.getPluginAccessor();
    // Null when the helper module is missing or disabled.
    ModuleDescriptor descriptor = paMan.getEnabledPluginModule("com.almworks.jira.structure:helper");
    if (descriptor == null) {
      logger.warn("cannot produce structure links: structure help module is not available");
      return null;
    }
    Object module = descriptor.getModule();
    if (module == null) {
      logger.warn("cannot produce structure links: structure help module is null");
      return null;
    }
    RealFactoryDelegate delegate = RealFactoryDelegate.create(module, myFactoryClassName);
    if (delegate == null)
      return null;
    myDelegate = new WeakReference<RealFactoryDelegate>(delegate);
    return delegate;
  }

  private static class RealFactoryDelegate {
    private final Object myObject;
    private final Method myMethod;

    private RealFactoryDelegate(Object object, Method method) {
      myObject = object;
      myMethod = method;
    }

    public List<SimpleLink> call(User user, Map<String, Object> params) {
      try {
        // If the delegate returns something other than a List, the cast fails and the empty list
        // below is returned.
        return (List<SimpleLink>) myMethod.invoke(myObject, user, params);
      } catch (ClassCastException e) {
        logger.warn("could not call delegate link factory: " + e);
      } catch (IllegalAccessException e) {
        logger.warn("could not call delegate link factory: " + e);
      } catch (InvocationTargetException e) {
        // Runtime exceptions thrown inside the delegate are unwrapped so that getLinks can
        // recognise IllegalStateException and proxy-destroyed errors and retry. Checked causes are
        // only logged.
        if (e.getCause() instanceof RuntimeException)
          throw (RuntimeException) e.getCause();
        logger.warn("could not call delegate link factory: " + e);
      }
      return Collections.emptyList();
    }

    public static RealFactoryDelegate create(Object helper, String factoryClassName) {
      try {
        String heplerMethodName = "get" + factoryClassName;
        // For factoryClassName "Foo", this looks up and calls helper.getFoo() with no arguments.
        Method getterMethod = helper.getClass().getMethod(heplerMethodName);
        Object factory = getterMethod.invoke(helper);
        if (factory == null) {
          logger.warn("got null " + factoryClassName + " from helper");
          return null;
        }
        final Method method = factory.getClass().getMethod("getLinks", User.class, Map.class);
        return new RealFactoryDelegate(factory, method);
      } catch (Exception e) {
        logger.warn("could not get " + factoryClassName + " from helper: " + e);
        return null;
      }
    }
  }
}
