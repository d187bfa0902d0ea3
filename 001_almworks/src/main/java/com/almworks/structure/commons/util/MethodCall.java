package com.almworks.structure.commons.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A public method found by reflection, with a result type and a default result that is given back
 * when a call fails.
 */
public class MethodCall<T> {
  private static final Logger logger = LoggerFactory.getLogger(MethodCall.class);

  private final Method myMethod;
  private final Class<T> myResultType;
  private final T myDefaultResult;

  public MethodCall(Method method, Class<T> resultType, T defaultResult) {
    myMethod = method;
    myResultType = resultType;
    myDefaultResult = defaultResult;
  }

  /**
   * Access errors, exceptions thrown by the method and a result of the wrong type are logged as
   * warnings and give the default. IllegalArgumentException from bad arguments and
   * NullPointerException from a null target on an instance method are not caught.
   */
  public T invoke(Object target, Object... arguments) {
    try {
      Object result = myMethod.invoke(target, arguments);
      // With a null result type the method's return value is dropped and null is returned.
      return myResultType == null ? null : myResultType.cast(result);
    } catch (IllegalAccessException e) {
      logger.warn("error calling " + myMethod, e);
      return myDefaultResult;
    } catch (InvocationTargetException e) {
      logger.warn("error calling " + myMethod, e);
      return myDefaultResult;
    } catch (ClassCastException e) {
      logger.warn("error calling " + myMethod, e);
      return myDefaultResult;
    }
  }

  /**
   * Only UnresolvedCall answers false.
   */
  public boolean isResolved() {
    return true;
  }

  /**
   * Stands in when resolution fails. invoke never calls anything and always returns the default.
   * Check isResolved or getExplanation to tell these apart.
   */
  private static class UnresolvedCall<T> extends MethodCall<T> {
    private final T myDefaultResult;
    private final String myExplanation;

    public UnresolvedCall(T defaultResult, String explanation) {
      // The parent fields stay null. This class keeps its own default result.
      super(null, null, null);
      myDefaultResult = defaultResult;
      myExplanation = explanation;
    }

    @Override
    public T invoke(Object target, Object... arguments) {
      return myDefaultResult;
    }

    @Override
    public boolean isResolved() {
      return false;
    }

    public String getExplanation() {
      return myExplanation;
    }
  }

  /**
   * targetClass and name are required. The rest is optional, and a method that cannot be matched
   * gives an unresolved call rather than an exception.
   */
  public static class MethodCallBuilder<T> {
    private Class<?> myTargetClass;
    private String myName;
    private Class<T> myResultType;
    private Class<?>[] myArgumentTypes;
    private T myDefaultResult;

    public MethodCallBuilder<T> targetClass(Class<?> targetClass) {
      myTargetClass = targetClass;
      return this;
    }

    public MethodCallBuilder<T> name(String name) {
      myName = name;
      return this;
    }

    /**
     * Unchecked cast rebinds the builder's type parameter. A default result set earlier keeps its
     * old type, so call this before defaultResult.
     */
    public <X> MethodCallBuilder<X> resultType(Class<X> resultType) {
      ((MethodCallBuilder<X>) this).myResultType = resultType;
      return (MethodCallBuilder<X>)this;
    }

    public MethodCallBuilder<T> argumentTypes(Class<?> ...argumentTypes) {
      myArgumentTypes = argumentTypes;
      return this;
    }

    public MethodCallBuilder<T> defaultResult(T defaultResult) {
      myDefaultResult = defaultResult;
      return this;
    }

    public MethodCall<T> resolve() {
      // These checks are the only places where resolve throws; lookup problems give an unresolved
      // call.
      if (myName == null)
        throw new IllegalArgumentException("no name");
      if (myTargetClass == null)
        throw new IllegalArgumentException("no target class");

      try {
        // getMethod finds only public methods, inherited ones included. No argument types means a
        // no-argument method.
        Method method = myTargetClass.getMethod(myName, myArgumentTypes == null ? new Class[0] : myArgumentTypes);
        Class<?> returnType = method.getReturnType();
        // Example: a String result type rejects a method that returns Object, while an Object
        // result type accepts one that returns String. An Integer result type rejects an int
        // return, because int is not assignable to Integer.
        if (myResultType != null && !myResultType.isAssignableFrom(returnType))
          return new UnresolvedCall<T>(myDefaultResult, "return type mismatch (" + returnType + " vs " + myResultType + ")");
        // For a primitive return type, isInstance is false for any boxed value. A non-null default
        // then always gives an unresolved call.
        if (myDefaultResult != null && !returnType.isInstance(myDefaultResult))
          return new UnresolvedCall<T>(myDefaultResult, "default value mismatch (" + returnType + " vs " + myDefaultResult.getClass() + ")");

        return new MethodCall<T>(method, myResultType, myDefaultResult);
      } catch (NoSuchMethodException e) {
        // Other lookup failures, such as a SecurityException, are not caught here.
        return new UnresolvedCall<T>(myDefaultResult, "no method");
      }
    }
  }

  /**
   * The builder is typed Void until resultType is called.
   */
  public static MethodCallBuilder<Void> on(Class<?> targetClass) {
    return new MethodCallBuilder<Void>().targetClass(targetClass);
  }
}
