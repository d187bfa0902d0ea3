package com.almworks.structure.commons.rest.interceptor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names (by class name) the request interceptors of a resource method, resource class or package for hosts whose
 * REST runs them as JAX-RS providers; {@link InterceptorDynamicBindingConfigurator} binds those present on the host.
 * The nearest annotation wins: method, then class, then package.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD, ElementType.TYPE, ElementType.PACKAGE})
public @interface InterceptorDynamicBinding {
  // Class names are given as strings, so a resource compiles even where an interceptor class is
  // absent.
  String[] value();
}
