package com.almworks.structure.commons.rest.interceptor;

import java.lang.annotation.Annotation;

/**
 * The annotations of the REST resource method being called and of its class, however the host's
 * REST layer exposes them.
 */
public interface ResourceAnnotationAccessor {
  <T extends Annotation> T getMethodAnnotation(Class<T> annotationClass);

  <T extends Annotation> T getResourceAnnotation(Class<T> annotationClass);
}
