/*
 * Marks a method or type, readable at runtime; the systemAdmin flag defaults to false when not
 * given.
 */
package com.almworks.structure.commons.rest;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AdminRequired {
  boolean systemAdmin() default false;
}
