package com.almworks.structure.commons.rest;

import com.almworks.jira.structure.api.error.StructureErrorCategory;
import com.almworks.jira.structure.api.error.StructureException;
import com.almworks.jira.structure.api.lifecycle.StructureStoppedException;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.google.common.base.Throwables;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The answer of a plug-in's REST API to an exception that its resource let out, the same as the REST interceptor
 * gives for the exceptions it knows: a structure error as its error object with the status of its category, invalid
 * data as a bad request, a stopped plug-in as "service unavailable"; anything else is logged and answered as a
 * server error.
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

  public Response toResponse(Exception e) {
    if (e instanceof WebApplicationException)
      return ((WebApplicationException) e).getResponse();
    Throwable root = Throwables.getRootCause(e);
    if (root instanceof StructureStoppedException)
      return AbstractResource.serviceUnavailable();
    if (e instanceof ErrorResponseException)
      return ((ErrorResponseException) e).getResponse();
    if (root instanceof InvalidDataException || e instanceof IllegalArgumentException) {
      StructureUtil.warnExceptionIfDebug(logger, prefix(), e);
      return AbstractResource.badRequestWithEntity(RestStructureError.invalidData(e));
    }
    if (e instanceof StructureException) {
      // not-found and no-permission errors are expected outcomes and are not logged
      if (!((StructureException) e).getError().isOneOf(StructureErrorCategory.NOT_FOUND, StructureErrorCategory.NO_PERMISSION))
        StructureUtil.warnExceptionIfDebug(logger, prefix(), e);
      return AbstractResource.errorObject((StructureException) e);
    }
    logger.error(prefix(), e);
    return AbstractResource.serverError(e.getMessage() == null ? "" : e.getMessage());
  }

  private String prefix() {
    return "[" + myProduct + " REST API] error when calling " + myMethod + " " + (myUriInfo == null ? "" : RestUtil.getUriWithQueryParameters(myUriInfo));
  }
}
