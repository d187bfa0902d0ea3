/*
 * Serves Gantt macro settings under /ganttmacro, anonymous access allowed, through two
 * MacroSettingsLoader instances, each built once in the constructor with the macro key, a remote
 * REST path, a constructor for an empty settings object and a populate callback. A GET passes the
 * application link id, plus an optional structureId for additional settings, to the matching
 * loader and wraps the result with ok. Each callback parses the remote body with the shared
 * ObjectMapper and copies chosen fields into the object the loader supplies.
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

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/ganttmacro")
@Consumes(MediaType.APPLICATION_JSON)
@Produces(MediaType.APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
public class GanttMacroResource extends AbstractResource {
  /**
   * One mapper per resource, used by both populate callbacks.
   */
  private final ObjectMapper objectMapper = JacksonUtils.defaultMapper();
  /**
   * Both loaders are registered under the same macro key.
   */
  private static final String MACRO_KEY = "ganttmacro";

  private final MacroSettingsLoader<GanttRestSettings> mySettingsLoader;
  private final MacroSettingsLoader<GanttAdditionalRestSettings> myAdditionalSettingsLoader;

  @Inject
  public GanttMacroResource(MacroSettingsLoaderFactory settingsLoaderFactory) {
    mySettingsLoader = settingsLoaderFactory.createLoader(
      MACRO_KEY,
      "/rest/structure-gantt/1.0/ganttmacro/settings",
      GanttRestSettings::new,
      this::populateFromResponse);
    myAdditionalSettingsLoader = settingsLoaderFactory.createLoader(
      MACRO_KEY,
      "/rest/structure-gantt/1.0/ganttmacro/additionalsettings",
      GanttAdditionalRestSettings::new,
      this::populateAdditionalSettingsFromResponse);
  }

  @GET
  @Path("/settings")
  public Response settings(@QueryParam("link") String appLinkId) {
    // The link id comes straight from the query string and may be null when the parameter is
    // absent.
    return ok(mySettingsLoader.loadSettings(appLinkId));
  }

  @GET
  @Path("/additionalsettings")
  public Response additionalSettings(@QueryParam("link") String appLinkId, @QueryParam("structureId") Long structureId) {
    // A missing structureId sends no extra parameters; for example 42 becomes {"structureId":
    // "42"}.
    Map<String, String> params = structureId == null ? Collections.emptyMap() : Collections.singletonMap("structureId", structureId.toString());
    return ok(myAdditionalSettingsLoader.loadSettings(appLinkId, params));
  }

  private void populateFromResponse(GanttRestSettings settings, com.atlassian.sal.api.net.Response response) throws ResponseException, JsonProcessingException {
    String responseString = response.getResponseBodyAsString();
    // A malformed body makes readValue throw JsonProcessingException, which the callback declares
    // and so passes on to the loader.
    GanttRestSettings jiraData = objectMapper.readValue(responseString, GanttRestSettings.class);
    // Only the listed fields are copied into the loader's object; any other field on settings
    // keeps whatever the loader gave it.
    settings.structures = jiraData.structures;
    settings.zoomLevels = jiraData.zoomLevels;
    settings.timelineModes = jiraData.timelineModes;
    settings.yearStartOptions = jiraData.yearStartOptions;
    settings.ganttVersion = jiraData.ganttVersion;
    settings.darkFeatures = jiraData.darkFeatures;
    // Copying error lets a failure reported by the remote side reach the caller.
    settings.error = jiraData.error;
  }

  /**
   * Same pattern as populateFromResponse, applied to the additional-settings fields.
   */
  private void populateAdditionalSettingsFromResponse(GanttAdditionalRestSettings settings, com.atlassian.sal.api.net.Response response) throws ResponseException, JsonProcessingException {
    String responseString = response.getResponseBodyAsString();
    GanttAdditionalRestSettings jiraData = objectMapper.readValue(responseString, GanttAdditionalRestSettings.class);
    settings.noBaselineOption = jiraData.noBaselineOption;
    settings.originalScheduleOption = jiraData.originalScheduleOption;
    settings.baselines = jiraData.baselines;
    settings.noSandboxOption = jiraData.noSandboxOption;
    settings.sandboxes = jiraData.sandboxes;
    settings.error = jiraData.error;
  }
}
