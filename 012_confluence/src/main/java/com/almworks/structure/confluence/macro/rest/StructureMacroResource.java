/*
 * Serves Structure macro settings under /macro with anonymous access allowed. The constructor
 * builds one MacroSettingsLoader with the structuremacro key, the remote settings path, a
 * constructor for an empty RestSettings and populateFromResponse as its callback. A GET passes the
 * link id to the loader and wraps the result with ok. The callback parses the remote JSON with a
 * per-instance ObjectMapper and copies selected fields into the object the loader supplies.
 */
package com.almworks.structure.confluence.macro.rest;

import com.almworks.structure.confluence.helper.rest.AbstractResource;
import com.almworks.structure.confluence.macro.MacroSettingsLoader;
import com.almworks.structure.confluence.macro.MacroSettingsLoaderFactory;
import com.almworks.structure.confluence.macro.util.JacksonUtils;
import com.atlassian.plugins.rest.api.security.annotation.AnonymousSiteAccess;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.net.ResponseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/macro")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
public class StructureMacroResource extends AbstractResource {
  private final ObjectMapper objectMapper = JacksonUtils.defaultMapper();
  private final MacroSettingsLoader<RestSettings> mySettingsLoader;

  @Inject
  public StructureMacroResource(MacroSettingsLoaderFactory structureSettingsLoaderFactory) {
    mySettingsLoader = structureSettingsLoaderFactory.createLoader(
      "structuremacro",
      "/rest/structure/2.0/macro/settings",
      RestSettings::new,
      this::populateFromResponse);
  }

  @GET
  @Path("/settings")
  public Response settings(@QueryParam("link") String appLinkId) {
    // appLinkId is null when the link parameter is missing and is passed on unchanged.
    return ok(mySettingsLoader.loadSettings(appLinkId));
  }

  /**
   * A malformed body throws JsonProcessingException to the loader.
   */
  private void populateFromResponse(RestSettings settings, com.atlassian.sal.api.net.Response response) throws ResponseException, JsonProcessingException {
    String responseString = response.getResponseBodyAsString();
    RestSettings jiraData = objectMapper.readValue(responseString, RestSettings.class);
    // structureInstalled is not copied here, so it keeps whatever value the loader's object
    // already has.
    settings.structures = jiraData.structures;
    settings.views = jiraData.views;
    settings.savedfilters = jiraData.savedfilters;
    settings.error = jiraData.error;
  }
}
