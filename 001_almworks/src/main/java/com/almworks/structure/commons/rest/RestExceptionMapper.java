package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Turns an exception that a REST resource threw into its response: an error response the resource made
 * (ErrorResponseException, WebApplicationException) as it is; a StructureException as the error object, with the
 * status of its error's category; invalid request data as 400; a stopped plug-in as 503; anything else is logged
 * with the request that failed and answered 500.
 */
public class RestExceptionMapper {
  private static final Logger logger = LoggerFactory.getLogger(RestExceptionMapper.class);

  private final String myProduct;
  private final String myMethod;
  private final UriInfo myUriInfo;

  public RestExceptionMapper(String product, String method, UriInfo uriInfo) {
    myProduct = product;
    myMethod = method;
    myUriInfo = uriInfo;
  }

  /**
   * The first matching check wins, so a more specific exception type must stay above a more
   * general one.
   */
  public Response toResponse(Exception e) {
    if (e instanceof ErrorResponseException) {
      return ((ErrorResponseException) e).getResponse();
    }
    if (e instanceof WebApplicationException) {
      return ((WebApplicationException) e).getResponse();
    }
    if (e instanceof StructureException) {
      return AbstractResource.errorObject((StructureException) e);
    }
    if (e instanceof InvalidDataException) {
      return AbstractResource.badRequestWithEntity(RestStructureError.invalidData(e));
    }
    if (e instanceof StructureStoppedException) {
      return AbstractResource.errorObject(RestStructureError.text(myProduct + " is not running"), Response.Status.SERVICE_UNAVAILABLE);
    }
    // Only this fallback case is logged, with the full request URI and its query.
    logger.warn(myProduct + " REST: " + myMethod + " " + RestUtil.getUriWithQueryParameters(myUriInfo) + " failed", e);
    RestStructureError error = RestStructureError.text(myProduct + " internal error");
    // The exception's own message is sent to the client in the 500 body.
    error.message = e.getMessage();
    return AbstractResource.errorObject(error, Response.Status.INTERNAL_SERVER_ERROR);
  }
}
