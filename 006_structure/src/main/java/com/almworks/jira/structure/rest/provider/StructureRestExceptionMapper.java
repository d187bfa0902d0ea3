/*
 * Maps any Exception thrown by a Structure REST resource to an HTTP response. The JAX-RS runtime
 * injects the current request and URI info into the fields, and each call hands the exception, the
 * HTTP method and the URI to a new commons RestExceptionMapper labelled "Structure".
 */
package com.almworks.jira.structure.rest.provider;

import com.almworks.structure.commons.rest.RestExceptionMapper;

import javax.ws.rs.core.Context;
import javax.ws.rs.core.Request;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriInfo;
import javax.ws.rs.ext.ExceptionMapper;
import javax.ws.rs.ext.Provider;

@Provider
public class StructureRestExceptionMapper implements ExceptionMapper<Exception> {
//---------------------------------------------------------------------------------------------------------------------

	@Context private Request myRequest;
	/**
	 * Both context fields are injected by the runtime, so toResponse reads the request being
	 * handled, not a stored one.
	 */
	@Context private UriInfo myUriInfo;

	//-----------------------------------------------------------------------------------------------------------------

	@Override
	public Response toResponse(Exception e) {
		// A fresh mapper per exception keeps nothing shared between requests beyond the injected
		// proxies.
		return new RestExceptionMapper("Structure", myRequest.getMethod(), myUriInfo).toResponse(e);
	}

//---------------------------------------------------------------------------------------------------------------------
}
