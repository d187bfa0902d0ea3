/*
 * Checked exception that carries a ready JAX-RS Response for the REST layer to return.
 */
package com.almworks.structure.commons.rest;

import javax.ws.rs.core.Response;

public class ErrorResponseException extends Exception {
  private final Response myResponse;

  /**
   * Wraps the given response as is; message and cause stay null.
   */
  public ErrorResponseException(Response response) {
    myResponse = response;
  }

  public ErrorResponseException(String message) {
    // Message-only forms default to status 500 and build the response through
    // AbstractResource.error().
    this(Response.Status.INTERNAL_SERVER_ERROR, message);
  }

  public ErrorResponseException(String message, Throwable cause) {
    this(Response.Status.INTERNAL_SERVER_ERROR, message, cause);
  }

  public ErrorResponseException(Response.Status status, String message) {
    this(status, message, null);
  }

  public ErrorResponseException(Response.Status status, String message, Throwable cause) {
    super(message, cause);
    myResponse = AbstractResource.error(status, message);
  }

  public Response getResponse() {
    return myResponse;
  }
}
