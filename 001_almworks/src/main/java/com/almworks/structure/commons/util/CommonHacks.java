/*
 * Reflection helpers that call methods, read fields, pick a constructor and read generic type
 * arguments. Name lookups walk from the starting class up the superclass chain through declared
 * members and make the match accessible, so private and inherited members are reached. The varargs
 * `callMethod` instead uses `Class.getMethod`, which sees only public methods. `instantiate`
 * chooses a public constructor by argument count and runtime types. `getClassArgument` builds on
 * `getTypeArguments`, which handles only anonymous subclasses of a parameterized type.
 */
package com.almworks.structure.commons.util;

import com.google.common.primitives.Primitives;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;

import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonHacks {
  private static final Logger logger = LoggerFactory.getLogger(CommonHacks.class);

  /**
   * Calls the method on the object with the specified name
   */
  public static Object callMethod(Object object, String methodName) throws Exception {
    Method m = getMethod(object, methodName);
    return m.invoke(object);
  }

  /**
   * Calls the method on the object with the specified name and the parameter
   */
  public static Object callMethod(Object object, String methodName, Class argType, Object arg) throws Exception {
    // `argType` must equal the declared parameter type exactly; a subtype or boxed type does not
    // match.
    Method m = getMethod(object, methodName, argType);
    return m.invoke(object, arg);
  }

    public static Object callMethod(Object object, String methodName, Class argType1, Object arg1, Class argType2, Object arg2) throws Exception {
      // Unlike the other forms, an exception from `invoke` is logged and null is returned instead
      // of thrown; a failed lookup still propagates.
      Method m = getMethod(object, methodName, argType1, argType2);
      Object invoke = null;
      try {
        invoke = m.invoke(object, arg1, arg2);
      } catch (Exception ex) {
        logger.error("fail to invoke!", ex);
      }
      return invoke;
    }

  public static Object callMethod(Object object, String methodName, Object... typesAndParams) throws Exception {
    return callMethod(object.getClass(), object, methodName, typesAndParams);
  }

  public static Object callMethod(Class<?> clazz, Object object, String methodName, Object... typesAndParams) throws Exception {
    // Arguments alternate type and value. For example, (`String.class`, "a", `int.class`, 3)
    // yields types [`String`, `int`] and values ["a", 3]. An odd count leaves the lists unequal
    // and throws below, and a non-`Class` in an even slot fails the cast.
    ArrayList<Class> types = new ArrayList<Class>(typesAndParams.length / 2);
    ArrayList<Object> params = new ArrayList<Object>(typesAndParams.length / 2);

    for (int i = 0; i < typesAndParams.length; i++) {
      Object typeOrParam = typesAndParams[i];
      if (i % 2 == 0) {
        types.add((Class) typeOrParam);
      } else {
        params.add(typeOrParam);
      }
    }
    if (types.size() != params.size()) {
      throw new Exception("params and types are different");
    }
    Method m = clazz.getMethod(methodName, types.toArray(new Class[types.size()]));
    return m.invoke(object, params.toArray(new Object[params.size()]));
  }

  /**
   * get the field of the object with the specified name
   */
  /**
   * Calls the static method without parameters that the class (or a superclass) declares
   */
  public static Object callStaticMethod(Class<?> clazz, String methodName) throws Exception {
    Class<?> cls = clazz;
    while (true) {
      try {
        Method m = cls.getDeclaredMethod(methodName);
        m.setAccessible(true);
        // `invoke(null)` works only for a static method; an instance method found by name would
        // throw here.
        return m.invoke(null);
      } catch (NoSuchMethodException e) {
        cls = cls.getSuperclass();
        // When no class declares the method, the exception from the topmost class is the one
        // rethrown.
        if (cls == null) throw e;
      }
    }
  }

  public static Object getField(Object object, String fieldName) throws Exception {
    Field f = null;
    Class cls = object.getClass();
    Exception exception = null;
    while (cls != null) {
      try {
        f = cls.getDeclaredField(fieldName);
      } catch (NoSuchFieldException e) {
        // The first exception, which names the object's own class, is kept and rethrown if no
        // class in the chain declares the field.
        if (exception == null) exception = e;
        cls = cls.getSuperclass();
        continue;
      }
      // The most derived declaration wins, so a field hiding a superclass field of the same name
      // is the one read.
      break;
    }
    if (f == null) {
      throw exception;
    }
    f.setAccessible(true);
    return f.get(object);
  }

  public static Method getMethod(Object object, String methodName, Class... argumentTypes) throws Exception {
    Method m = null;
    Class<?> cls = object.getClass();
    Exception exception = null;
    while (cls != null) {
      try {
        m = cls.getDeclaredMethod(methodName, argumentTypes);
      } catch (NoSuchMethodException e) {
        if (exception == null) exception = e;
        cls = cls.getSuperclass();
        continue;
      }
      break;
    }
    if (m == null) throw exception;
    m.setAccessible(true);
    return m;
  }

  /**
   * The method that the class (or a superclass) declares, made accessible
   */
  public static Method getClassMethod(Class<?> clazz, String methodName, Class... argumentTypes) throws Exception {
    Class<?> cls = clazz;
    while (true) {
      try {
        Method m = cls.getDeclaredMethod(methodName, argumentTypes);
        m.setAccessible(true);
        return m;
      } catch (NoSuchMethodException e) {
        cls = cls.getSuperclass();
        if (cls == null) throw e;
      }
    }
  }

  @Nullable
  public static Object instantiate(Class<?> clazz, Object... args) throws Exception {
    Constructor<?>[] constructors = clazz.getConstructors();
    Constructor<?> suitableConstructor = null;
    // A lone public constructor is used without checking the arguments, so a mismatch surfaces
    // from `newInstance`.
    if (constructors.length == 1) {
      suitableConstructor = constructors[0];
    } else {
      for (Constructor<?> constructor : constructors) {
        if (checkConstructor(constructor, args)) {
          if (suitableConstructor != null) {
            // if two constructors are suitable it's too risky to decide which one to call
            return null;
          }
          suitableConstructor = constructor;
        }
      }
    }
    if (suitableConstructor == null) {
      return null;
    }
    return suitableConstructor.newInstance(args);
  }

  private static boolean checkConstructor(Constructor<?> constructor, Object... args) {
    Class<?>[] types = constructor.getParameterTypes();
    if (types.length != args.length) {
      return false;
    }
    for (int i = 0; i < types.length; i++) {
      // A null argument matches any parameter type. Primitive parameters are wrapped before the
      // check, so for a constructor (`int`, `String`) the arguments (5, null) fit: `Integer` is
      // assignable to `Integer` and the null is skipped.
      if (args[i] != null) {
        Class<?> wrappedType = Primitives.wrap(types[i]);
        if (!wrappedType.isAssignableFrom(args[i].getClass())) {
          return false;
        }
      }
    }

    return true;
  }


  @Nullable
  public static Type[] getTypeArguments(Object obj) {
    // resolving generic types may fail with a LinkageError, so it is caught too
    try {
      // Only anonymous classes are read. For example, `new ArrayList<String>() {}` has generic
      // superclass `ArrayList<String>`, so the result is [`String.class`].
      if (obj == null || !obj.getClass().isAnonymousClass()) return null;
      Type superclass = obj.getClass().getGenericSuperclass();
      if (!(superclass instanceof ParameterizedType)) return null;
      return ((ParameterizedType) superclass).getActualTypeArguments();
    } catch (Exception | LinkageError e) {
      return null;
    }
  }

  @Nullable
  public static <S> Class<S> getClassArgument(Object obj, int index) {
    Type[] arguments = getTypeArguments(obj);
    if (arguments != null && 0 <= index && index < arguments.length) {
      Type arg = arguments[index];
      // An argument that is itself parameterized or a type variable is not a `Class`. For `new
      // HashMap<String, List<Integer>>() {}`, index 0 gives `String.class` but index 1 gives null.
      if (arg instanceof Class) return (Class) arg;
    }
    return null;
  }
}
