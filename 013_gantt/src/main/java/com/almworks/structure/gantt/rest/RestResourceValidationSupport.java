package com.almworks.structure.gantt.rest;

import com.almworks.structure.commons.rest.AbstractResource;
import com.almworks.structure.commons.rest.ErrorResponseException;

/**
 * Checks of a REST request's input: a failed check ends the request with 400.
 */
public interface RestResourceValidationSupport {
  /**
   * The error for an invalid value of a field of the request.
   */
  ErrorResponseException fieldError(String field, String error);

  default void check(boolean condition) throws ErrorResponseException {
    // No message: the client gets a bare 400.
    if (!condition) throw new ErrorResponseException(AbstractResource.badRequest());
  }

  default void check(boolean condition, String error) throws ErrorResponseException {
    // The error text goes into the body of the 400 response.
    if (!condition) throw new ErrorResponseException(AbstractResource.badRequest(error));
  }

  default void checkFieldThrowing(boolean condition, String field, String error) throws ErrorResponseException {
    // Unlike the two checks above, the shape of the response is left to fieldError.
    if (!condition) throw fieldError(field, error);
  }
}
