/*
 * Checked exception that carries a ready-made JAX-RS response for the caller to return. Either the
 * response is given directly, or one is built from a status and a message through
 * AbstractResource.error, with 500 as the default status.
 */
package com.almworks.jira.structure.api2g.rest;

import javax.ws.rs.core.Response;

import static javax.ws.rs.core.Response.Status.INTERNAL_SERVER_ERROR;

public class ErrorResponseException extends Exception {
  private final Response myResponse;

  /**
   * The exception's own message and cause stay unset here; only the response is kept.
   */
  public ErrorResponseException(Response response) {
    myResponse = response;
  }

  public ErrorResponseException(String message) {
    this(INTERNAL_SERVER_ERROR, message, null);
  }

  public ErrorResponseException(String message, Throwable cause) {
    this(INTERNAL_SERVER_ERROR, message, cause);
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
