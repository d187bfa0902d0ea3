/*
 * Base of the compatibility accessors: it finds a method by name and invokes it reflectively,
 * turning the Fugue Option it returns into an OptionBridge.Option. Each subclass keeps its Method
 * in a static lazy reference built with getMethod, then calls optionSafeInvoke on its wrapped
 * object per request.
 */
package com.almworks.structure.commons.compatibility;

import com.almworks.jira.structure.api.error.StructureRuntimeException;
import com.almworks.structure.commons.util.CommonHacks;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class OptionSafeInvoker {
  private static final Logger logger = LoggerFactory.getLogger(OptionSafeInvoker.class);

  /**
   * A lookup failure is logged in the form Class.method() and yields null instead of an exception.
   */
  static Method getMethod(Class<?> clazz, String methodName, Class... argumentTypes) {
    try {
      return CommonHacks.getClassMethod(clazz, methodName, argumentTypes);
    } catch (Exception e) {
      logger.error("Can't find {} method", methodName(clazz, methodName));
      return null;
    }
  }

  /**
   * Access and target exceptions become StructureRuntimeException naming the method; a result that
   * is not a Fugue Option makes OptionBridge.from throw IllegalArgumentException.
   */
  protected OptionBridge.Option optionSafeInvoke(Object target, Method method, Object... args) {
    try {
      Object optionResult = method.invoke(target, args);
      return OptionBridge.from(optionResult);
    } catch (IllegalAccessException | InvocationTargetException e) {
      throw new StructureRuntimeException("Can't call " + method.getName() + "", e);
    }
  }

  private static String methodName(Class<?> clazz, String methodName) {
    return String.format("%s.%s()", clazz.getName(), methodName);
  }
}
