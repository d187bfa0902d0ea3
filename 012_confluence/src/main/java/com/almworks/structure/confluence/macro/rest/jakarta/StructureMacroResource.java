/*
 * Serves an anonymous-access GET endpoint, /macro/settings, that returns the structure macro
 * settings as JSON. A loader built in the constructor gets the macro key, a remote REST path, a
 * RestSettings constructor and a populate callback, and the callback parses the remote response
 * body into RestSettings with the shared ObjectMapper. The result goes back through ok() with
 * no-cache headers.
 */
package com.almworks.structure.confluence.macro.rest.jakarta;

import com.almworks.structure.confluence.macro.MacroSettingsLoader;
import com.almworks.structure.confluence.macro.MacroSettingsLoaderFactory;
import com.almworks.structure.confluence.macro.rest.data.RestSettings;
import com.almworks.structure.confluence.macro.util.JacksonUtils;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.net.ResponseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.inject.Inject;
import jakarta.ws.rs.Consumes;
import jakarta.ws.rs.GET;
import jakarta.ws.rs.Path;
import jakarta.ws.rs.Produces;
import jakarta.ws.rs.QueryParam;
import jakarta.ws.rs.core.MediaType;
import jakarta.ws.rs.core.Response;

@Path("/macro")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@AnonymousAllowed
@AnonymousSiteAccess
public class StructureMacroResource extends MacroAbstractResource {

  private final ObjectMapper objectMapper = JacksonUtils.defaultMapper();
  private final MacroSettingsLoader<RestSettings> mySettingsLoader;

  @Inject
  public StructureMacroResource(MacroSettingsLoaderFactory structureSettingsLoaderFactory) {
    // The callback is a method reference, so it uses this instance's objectMapper.
    mySettingsLoader = structureSettingsLoaderFactory.createLoader(
        "structuremacro", "/rest/structure/2.0/macro/settings",
        RestSettings::new,
        this::populateFromResponse
    );
  }

  @GET
  @Path("/settings")
  public Response settings(@QueryParam("link") String appLinkId) {
    // The "link" query parameter is passed on unchanged and may be null.
    return ok(mySettingsLoader.loadSettings(appLinkId));
  }

  // Copies structures, views, saved filters and error from the parsed body; structureInstalled is
  // not copied.
  private void populateFromResponse(RestSettings settings, com.atlassian.sal.api.net.Response response)
      throws ResponseException, JsonProcessingException {
    String responseString = response.getResponseBodyAsString();
    RestSettings jiraData = objectMapper.readValue(responseString, RestSettings.class);
    settings.structures = jiraData.structures;
    settings.views = jiraData.views;
    settings.savedfilters = jiraData.savedfilters;
    settings.error = jiraData.error;
  }

}
