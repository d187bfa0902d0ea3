/*
 * Static reflection helpers that reach into the agile plugin registered under its plugin key. They
 * look up a module by key, read fields from it and from the objects it holds, and find public
 * methods by exact signature. An absent value raises NullValueException with a message naming what
 * was null. Any other failure, including LinkageError, is wrapped in InvocationTargetException, so
 * callers handle just two checked types.
 */
package com.almworks.jira.structure.agile;

import com.almworks.jira.structure.api.util.JiraComponents;
import com.almworks.jira.structure.api.util.La;
import com.almworks.structure.commons.util.CommonHacks;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.commons.lang.StringUtils;

class GreenHopperHacks {
  private static final La<Class<?>, String> CLASS_SIMPLE_NAME = new La<Class<?>, String>(String.class) {
    @Override
    public String la(Class<?> argument) {
      return argument == null ? "null" : argument.getSimpleName();
    }
  };

  static Object getGHObjectFromModuleField(String moduleKey, String fieldName)
    throws InvocationTargetException, NullValueException
  {
    try {
      Object module = getGHModule(moduleKey);
      Object service = CommonHacks.getField(module, fieldName);
      // A field that exists but holds null is reported as NullValueException, not as a general
      // error.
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
      // Plugin, module descriptor and module instance are each checked for null, so the message
      // tells which link in the chain was missing.
      Plugin plugin = JiraComponents.getPluginAccessor().getPlugin("com.pyxis.greenhopper.jira");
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

  static Object getFieldFromEpicLinkIssueEventListener(String fieldName) throws NullValueException, InvocationTargetException {
    try {
      // The chain is: launcher module, then its epicLinkIssueEventListener field, then the
      // requested field of that listener; the wrappers obtain their services this way.
      Object listener = getGHObjectFromModuleField("greenhopper-launcher", "epicLinkIssueEventListener");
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

  static Method getMethod(Object object, String methodName, Class<?>... parameterTypes)
    throws InvocationTargetException
  {
    // A null object yields null without an exception, so callers can pass the result of an earlier
    // failed lookup and check only once.
    if (object == null)
      return null;
    try {
      // Class.getMethod finds only public methods, including inherited ones, whose parameter types
      // match exactly.
      return object.getClass().getMethod(methodName, parameterTypes);
    } catch (NoSuchMethodException e) {
      // The message set here is what logResolutionProblem prints, and the original reflection
      // error becomes the cause.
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
    // Produces text like SimpleName.method(Type1, Type2); a parameter type given as null appears
    // as "null".
    return String.format("%s.%s(%s)", CLASS_SIMPLE_NAME.la(object.getClass()), methodName,
        StringUtils.join(CLASS_SIMPLE_NAME.arrayList(Arrays.asList(parameterTypes)), ", "));
  }

  static class NullValueException extends Exception {
    NullValueException(String message) {
      super(message);
    }
  }
}
