/*
 * Serves an anonymous JSON endpoint at /info/version that reports the running Confluence version.
 */
package com.almworks.structure.confluence.helper.rest;

import com.atlassian.confluence.util.GeneralUtil;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;

import java.util.Collections;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/info")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@AnonymousAllowed
public class InfoResource extends AbstractResource {

	@GET
	@Produces(MediaType.APPLICATION_JSON)
	@Path("/version")
	public Response getVersion() {
		// The body is a one-key object under "version", built from GeneralUtil.getVersionNumber
		// and wrapped by the inherited ok helper.
		return ok(Collections.singletonMap("version", GeneralUtil.getVersionNumber()));
	}

}
