package com.almworks.jira.structure.api.util;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.config.properties.ApplicationProperties;
import com.atlassian.jira.plugin.ComponentClassManager;
import com.atlassian.jira.security.GlobalPermissionManager;
import com.atlassian.jira.security.JiraAuthenticationContext;
import com.atlassian.jira.security.PermissionManager;
import com.atlassian.plugin.PluginAccessor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The host's components, for code that is not created with them injected.
 */
public class JiraComponents {
  @Nullable
  public static <T> T getComponent(@NotNull Class<T> componentClass) {
    return ComponentAccessor.getComponent(componentClass);
  }

  @Nullable
  public static <T> T getComponentOfType(@NotNull Class<T> componentClass) {
    return ComponentAccessor.getComponentOfType(componentClass);
  }

  /** A component that a plug-in provides (looked up the same way in this host). */
  @Nullable
  public static <T> T getOSGiComponentInstanceOfType(@NotNull Class<T> componentClass) {
    return ComponentAccessor.getOSGiComponentInstanceOfType(componentClass);
  }

  /**
   * This and the other getters built on getComponent may return null, as getComponent allows.
   */
  public static PluginAccessor getPluginAccessor() {
    return getComponent(PluginAccessor.class);
  }

  public static JiraAuthenticationContext getJiraAuthenticationContext() {
    return ComponentAccessor.getJiraAuthenticationContext();
  }

  public static ApplicationProperties getApplicationProperties() {
    return ComponentAccessor.getApplicationProperties();
  }

  public static PermissionManager getPermissionManager() {
    return ComponentAccessor.getPermissionManager();
  }

  public static GlobalPermissionManager getGlobalPermissionManager() {
    return getComponent(GlobalPermissionManager.class);
  }

  public static ComponentClassManager getComponentClassManager() {
    return getComponent(ComponentClassManager.class);
  }

  /**
   * Runs the code with the thread's context class loader set to the one that loaded the object's class
   * (for libraries that look classes up through it), and puts the previous loader back.
   */
  public static <T, E extends Exception> T withThreadContextClassLoaderOf(@NotNull Object object, @NotNull CallableE<T, E> code) throws E {
    Thread thread = Thread.currentThread();
    // The loader is saved before the switch so the finally block restores it even when the code
    // throws.
    ClassLoader previous = thread.getContextClassLoader();
    // A class loaded by the bootstrap loader has a null class loader, so the context loader is
    // then null for the call.
    thread.setContextClassLoader(object.getClass().getClassLoader());
    try {
      // Exceptions of type E pass through unchanged.
      return code.call();
    } finally {
      thread.setContextClassLoader(previous);
    }
  }
}
