/*
 * Walks from Jira's plugin accessor to a plugin module instance and reads named fields from it,
 * and also looks up public methods by name and parameter types. Failures come in two kinds.
 * NullValueException means a step yielded null. InvocationTargetException wraps any other
 * Exception or LinkageError and, for method lookups, carries a readable message. GhServiceWrapper
 * logs the message and the cause of each.
 */
package com.almworks.jira.structure.services.gh;

import com.almworks.jira.structure.util.Hacks;
import com.almworks.jira.structure.util.La;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

class GreenHopperHacks {
  /**
   * Maps a class to its simple name, or to "null" for a null class.
   */
  private static final La<Class<?>, String> CLASS_SIMPLE_NAME = new La<Class<?>, String>(String.class) {
    @Override
    public String la(Class<?> argument) {
      return argument == null ? "null" : argument.getSimpleName();
    }
  };

  /**
   * Each step from plugin to module descriptor to module to field is null-checked with its own
   * message; for example, an absent descriptor gives "Null ModuleDescriptor for the " followed by
   * moduleKey and " key".
   */
  static Object getGHObjectFromModuleField(String moduleKey, String fieldName) throws InvocationTargetException, NullValueException {
    try {
      Plugin plugin = ComponentAccessor.getPluginAccessor().getPlugin("com.pyxis.greenhopper.jira");
      if (plugin == null)
        throw new NullValueException("Null Plugin for the GreenHopper key");
      ModuleDescriptor<?> descriptor = plugin.getModuleDescriptor(moduleKey);
      if (descriptor == null)
        throw new NullValueException("Null ModuleDescriptor for the " + moduleKey + " key");
      Object module = descriptor.getModule();
      if (module == null)
        throw new NullValueException("Null " + moduleKey + " returned by ModuleDescriptor");
      Object service = Hacks.getField(module, fieldName);
      if (service == null)
        throw new NullValueException("Null " + fieldName + " in the " + moduleKey);
      return service;
    } catch (NullValueException e) {
      throw e;
    } catch (Exception e) {
      throw new InvocationTargetException(e);
    } catch (LinkageError e) {
      throw new InvocationTargetException(e);
    }
  }

  static Object getFieldFromEpicLinkIssueEventListener(String fieldName)
    throws NullValueException, InvocationTargetException
  {
    try {
      Object listener = getGHObjectFromModuleField("greenhopper-launcher", "epicLinkIssueEventListener");
      Object service = Hacks.getField(listener, fieldName);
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

  /**
   * A null object gives null instead of an exception. Class.getMethod finds only public methods,
   * inherited ones included, and needs an exact match of parameter types. The built signature text
   * becomes the exception message that callers log.
   */
  static Method getMethod(Object object, String methodName, Class<?>... parameterTypes) throws InvocationTargetException {
    if (object == null)
      return null;
    try {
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
    return String.format("%s.%s(%s)", CLASS_SIMPLE_NAME.la(object.getClass()), methodName,
      StringUtils.join(CLASS_SIMPLE_NAME.arrayList(Arrays.asList(parameterTypes)), ", "));
  }

  static class NullValueException extends Exception {
    NullValueException(String message) {
      super(message);
    }
  }
}
