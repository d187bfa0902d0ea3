/*
 * Shared base for rank accessors that reach a rank service through reflection. Classes are loaded
 * with this class's own class loader. A service locator obtained from its static getInstance is
 * cached, and named getters on it supply services such as the rank service, which is also cached.
 * Methods found by reflection are kept in a map keyed by name, which is cleared whenever a new
 * service object is cached.
 */
package com.almworks.jira.structure.ext.sync.gh;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class RankServiceWrapper extends AbstractRankAccessor {
  protected static final Logger logger = LoggerFactory.getLogger(RankServiceWrapper.class);
  private static final String BRIDGE_SERVICE_LOCATOR = "com.atlassian.greenhopper.service.BridgeServiceLocator";
  private Class<?> myServiceLocatorClass;
  private Object myServiceLocator;
  /**
   * Keyed by method name alone, ignoring target class and parameter types, so a lookup returns
   * whichever method was first stored under that name.
   */
  protected final Map<String, Method> myMethodCache = new HashMap<>();
  private Object myRankService;

  protected Class<?> loadClass(String className) throws Exception {
    ClassLoader classLoader = this.getClass().getClassLoader();
    return classLoader.loadClass(className);
  }

  public void verifyClasses() throws Throwable {
    loadClass(BRIDGE_SERVICE_LOCATOR);
    // we assume classes are found in the loader of this class, Structure's classloader
  }

  @Nullable
  protected Object getServiceFromLocator(String locatorMethodName) throws Exception {
    Class locatorClass = myServiceLocatorClass;
    Object locator = myServiceLocator;
    // The locator is cached only after getInstance returns non-null, so a null result is retried
    // on the next call.
    if (locatorClass == null || locator == null) {
      locatorClass = loadClass(BRIDGE_SERVICE_LOCATOR);
      locator = locatorClass.getMethod("getInstance").invoke(null);
      if (locator == null) {
        logger.warn(this + " cannot get GH BridgeServiceLocator (null)");
        return null;
      }
      myServiceLocatorClass = locatorClass;
      myServiceLocator = locator;
    }
    // The getter is looked up on every call rather than through the method cache, and its
    // exceptions propagate to the caller.
    return locatorClass.getMethod(locatorMethodName).invoke(locator);
  }

  protected Object getRankService() {
    Object r = myRankService;
    if (r != null) return r;
    try {
      r = getServiceFromLocator("getRankService");
      if (r != null) {
        myRankService = r;
        myMethodCache.clear();
      } else
        logger.warn(this + " cannot get GH RankService (null)");
      return r;
    } catch (Exception e) {
      logger.warn(this + " cannot access RankService", e);
      return null;
    }
  }

  protected Method getCachedMethod(Object object, String name, Class<?>... argumentClasses) {
    Method method = myMethodCache.get(name);
    if (method != null) return method;
    try {
      method = object.getClass().getMethod(name, argumentClasses);
      myMethodCache.put(name, method);
      return method;
    } catch (NoSuchMethodException e) {
      logger.warn(this + " cannot access " + object.getClass() + "#" + name + " method", e);
      return null;
    }
  }
}
