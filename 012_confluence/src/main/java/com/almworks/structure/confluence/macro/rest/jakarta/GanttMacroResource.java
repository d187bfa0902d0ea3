/*
 * Serves two anonymous-access GET endpoints under /ganttmacro that return macro settings as JSON.
 * The constructor builds one loader per endpoint from the macro key, a remote REST path, a
 * constructor reference for a fresh settings object, and a callback that fills that object from a
 * remote response. Each callback reads the response body, parses it with the shared ObjectMapper
 * into a separate instance, and copies selected fields into the object the loader supplied,
 * including the error field. Results go through ok(), so responses carry no-cache headers.
 */
package com.almworks.structure.confluence.macro.rest.jakarta;

import com.almworks.structure.confluence.macro.MacroSettingsLoader;
import com.almworks.structure.confluence.macro.MacroSettingsLoaderFactory;
import com.almworks.structure.confluence.macro.rest.data.GanttAdditionalRestSettings;
import com.almworks.structure.confluence.macro.rest.data.GanttRestSettings;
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

import java.util.Collections;
import java.util.Map;

@Path("/ganttmacro")
@Consumes({MediaType.APPLICATION_JSON})
@Produces({MediaType.APPLICATION_JSON})
@AnonymousAllowed
@AnonymousSiteAccess
public class GanttMacroResource extends MacroAbstractResource {

  // One mapper is created per resource instance and shared by both populate callbacks.
  private final ObjectMapper objectMapper = JacksonUtils.defaultMapper();
  private static final String MACRO_KEY = "ganttmacro";
  private final MacroSettingsLoader<GanttRestSettings> mySettingsLoader;
  private final MacroSettingsLoader<GanttAdditionalRestSettings> myAdditionalSettingsLoader;

  @Inject
  public GanttMacroResource(MacroSettingsLoaderFactory settingsLoaderFactory) {
    // Both loaders share the same macro key and differ only in remote path, result type and
    // populate callback.
    mySettingsLoader = settingsLoaderFactory.createLoader(
        MACRO_KEY, "/rest/structure-gantt/1.0/ganttmacro/settings",
        GanttRestSettings::new,
        this::populateFromResponse
    );
    myAdditionalSettingsLoader = settingsLoaderFactory.createLoader(
        MACRO_KEY, "/rest/structure-gantt/1.0/ganttmacro/additionalsettings",
        GanttAdditionalRestSettings::new,
        this::populateAdditionalSettingsFromResponse
    );
  }

  @GET
  @Path("/settings")
  public Response settings(@QueryParam("link") String appLinkId) {
    // The "link" query parameter is passed on unchanged and is null when the request omits it.
    return ok(mySettingsLoader.loadSettings(appLinkId));
  }

  @GET
  @Path("/additionalsettings")
  public Response additionalSettings(
          @QueryParam("link") String appLinkId,
          @QueryParam("structureId") Long structureId) {
    // A missing structureId sends no extra parameters; structureId 42 becomes the single entry
    // "structureId" = "42".
    Map<String, String> params = structureId == null
        ? Collections.emptyMap() : Collections.singletonMap("structureId", structureId.toString());
    return ok(myAdditionalSettingsLoader.loadSettings(appLinkId, params));
  }

  // Only the listed fields are copied; other inherited fields of the parsed object are left
  // behind. A malformed body makes readValue throw JsonProcessingException, which propagates to
  // the loader.
  private void populateFromResponse(GanttRestSettings settings, com.atlassian.sal.api.net.Response response)
      throws ResponseException, JsonProcessingException {
    String responseString = response.getResponseBodyAsString();
    GanttRestSettings jiraData = objectMapper.readValue(responseString, GanttRestSettings.class);
    settings.structures = jiraData.structures;
    settings.zoomLevels = jiraData.zoomLevels;
    settings.timelineModes = jiraData.timelineModes;
    settings.yearStartOptions = jiraData.yearStartOptions;
    settings.ganttVersion = jiraData.ganttVersion;
    settings.darkFeatures = jiraData.darkFeatures;
    // The remote error is carried over so a failure reported in the body reaches the client.
    settings.error = jiraData.error;
  }

  // Copies the baseline and sandbox options and the error field; parse failures propagate to the
  // loader in the same way as populateFromResponse.
  private void populateAdditionalSettingsFromResponse(GanttAdditionalRestSettings settings,
          com.atlassian.sal.api.net.Response response)
          throws ResponseException, JsonProcessingException {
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
