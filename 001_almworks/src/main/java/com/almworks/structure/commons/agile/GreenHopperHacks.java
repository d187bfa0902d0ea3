/*
 * Reaches into the GreenHopper plugin at runtime through Jira's PluginAccessor and reflection,
 * with no compile-time dependency on its types. getGHModule resolves the plugin, then the module
 * descriptor, then the module object. getGHObjectFromModuleField and
 * getFieldFromEpicLinkIssueEventListener build on it, each taking one named field from the object
 * before. The module and field lookups report a null step as NullValueException and wrap any other
 * Exception or LinkageError in InvocationTargetException, so callers handle only those two checked
 * types. getMethod and signature do the same for public method lookup.
 */
package com.almworks.structure.commons.agile;

import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.La;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;
import org.jetbrains.annotations.Nullable;

class GreenHopperHacks {
  /**
   * Maps a class to its simple name and a null class to "null", so signature cannot fail on a null
   * entry in parameterTypes.
   */
  private static final La<Class<?>, String> CLASS_SIMPLE_NAME = new La<Class<?>, String>(String.class) {
    @Override
    public String la(Class<?> argument) {
      return argument == null ? "null" : argument.getSimpleName();
    }
  };

  /**
   * Gets the contained GreenHopper service object from the named field of a GreenHopper module
   * @param moduleKey ModuleDescriptor key, like "greenhopper-launcher"
   * @param fieldName field name to retrieve from the class, like "epicLinkIssueEventListener"
   * @return the object of the named field
   */
  static Object getGHObjectFromModuleField(String moduleKey, String fieldName) throws InvocationTargetException, NullValueException {
    try {
      Object module = getGHModule(moduleKey);
      Object service = CommonHacks.getField(module, fieldName);
      if (service == null)
        throw new NullValueException("Null " + fieldName + " in the " + moduleKey);
      return service;
    } catch (NullValueException | InvocationTargetException e) {
      throw e;
    } catch (Exception | LinkageError e) {
      throw new InvocationTargetException(e);
    }
  }

  static Object getGHModule(String moduleKey) throws InvocationTargetException, NullValueException {
    try {
      PluginAccessor pluginAccessor = JiraComponents.getPluginAccessor();
      // Each of the three steps may give null, for example when no plugin with that key is
      // installed, and each null is reported with its own message.
      Plugin plugin = pluginAccessor.getPlugin(GreenHopperIntegration.GH_PLUGIN_KEY);
      if (plugin == null)
        throw new NullValueException("Null Plugin for the GreenHopper key");
      ModuleDescriptor<?> descriptor = plugin.getModuleDescriptor(moduleKey);
      if (descriptor == null)
        throw new NullValueException("Null ModuleDescriptor for the " + moduleKey + " key");
      Object module = descriptor.getModule();
      if (module == null)
        throw new NullValueException("Null " + moduleKey + " returned by ModuleDescriptor");
      return module;
    } catch (NullValueException e) {
      throw e;
    } catch (Exception | LinkageError e) {
      throw new InvocationTargetException(e);
    }
  }

  /**
   * Gets the particular field from the EpicLinkIssueEventListener GreenHopper service object
   * @param fieldName field name to retrieve from the class, like "issueTypeService"
   * @return the object of the named field
   */
  static Object getFieldFromEpicLinkIssueEventListener(String fieldName) throws NullValueException, InvocationTargetException {
    try {
      // Fixed path: first the epicLinkIssueEventListener field of the greenhopper-launcher module,
      // then fieldName read from that listener.
      Object listener = GreenHopperHacks.getGHObjectFromModuleField("greenhopper-launcher", "epicLinkIssueEventListener");
      Object service = CommonHacks.getField(listener, fieldName);
      if (service == null)
        throw new NullValueException("Null " + fieldName + " in the EpicLinkIssueEventListener");
      return service;
    } catch (NullValueException e) {
      throw e;
    } catch (InvocationTargetException e) {
      throw e;
    } catch (Exception e) {
      throw new InvocationTargetException(e);
    } catch (LinkageError e) {
      throw new InvocationTargetException(e);
    }
  }

  @Nullable
  static Method getMethod(Object object, String methodName, Class<?>... parameterTypes) throws InvocationTargetException {
    // A null object gives null rather than an exception, so callers must check the result as well
    // as catch.
    if (object == null)
      return null;
    try {
      // Class.getMethod matches only public methods, inherited ones included, by exact parameter
      // types; an empty parameterTypes means a no-argument method.
      return object.getClass().getMethod(methodName, parameterTypes);
    } catch (NoSuchMethodException e) {
      throw new InvocationTargetException(e, "Method " + signature(object, methodName, parameterTypes) + " is not found");
    } catch (SecurityException e) {
      throw new InvocationTargetException(e, "Access to method " + signature(object, methodName, parameterTypes) + " is prohibited");
    } catch (Exception e) {
      throw new InvocationTargetException(e, "Error accessing method " + signature(object, methodName, parameterTypes));
    } catch (LinkageError e) {
      throw new InvocationTargetException(e, "Error accessing method " + signature(object, methodName, parameterTypes));
    }
  }

  private static String signature(Object object, String methodName, Class<?>... parameterTypes) {
    // Example: a Foo object, method "bar" and types String and int give "Foo.bar(String, int)".
    return String.format("%s.%s(%s)", CLASS_SIMPLE_NAME.la(object.getClass()), methodName, StringUtils.join(CLASS_SIMPLE_NAME.arrayList(Arrays.asList(parameterTypes)), ", "));
  }

  /**
   * Checked signal that a lookup step returned null, kept apart from InvocationTargetException,
   * which carries thrown failures.
   */
  static class NullValueException extends Exception {
    NullValueException(String message) {
      super(message);
    }
  }
}
