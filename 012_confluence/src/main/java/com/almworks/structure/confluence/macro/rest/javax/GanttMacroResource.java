/*
 * Serves two anonymous-access JSON GET endpoints that return Gantt macro settings and additional
 * settings, each through its own settings loader built in the constructor. Each loader is given
 * the macro key, a remote settings path, a factory for an empty settings object and a callback
 * that fills that object from a remote response. The callbacks parse the response body and copy
 * the fields they name onto the loader's object. Every result goes out through the inherited
 * no-cache response helper.
 */
package com.almworks.structure.confluence.macro.rest.javax;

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

import java.util.Collections;
import java.util.Map;

import javax.inject.Inject;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/ganttmacro")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
public class GanttMacroResource extends MacroAbstractResource {
    /**
     * The mapper ignores unknown JSON properties, so extra fields in a remote response do not make
     * parsing fail.
     */
    private final ObjectMapper objectMapper = JacksonUtils.defaultMapper();
    private static final String MACRO_KEY = "ganttmacro";

    private final MacroSettingsLoader<GanttRestSettings> mySettingsLoader;
    private final MacroSettingsLoader<GanttAdditionalRestSettings> myAdditionalSettingsLoader;

    @Inject
    public GanttMacroResource(MacroSettingsLoaderFactory settingsLoaderFactory) {
        // Both loaders share the macro key and differ only in remote path, settings type and fill
        // callback; the callbacks are method references, so they use this instance's mapper.
        mySettingsLoader = settingsLoaderFactory.createLoader(
                MACRO_KEY,
                "/rest/structure-gantt/1.0/ganttmacro/settings",
                GanttRestSettings::new,
                this::populateFromResponse
        );
        myAdditionalSettingsLoader = settingsLoaderFactory.createLoader(
                MACRO_KEY,
                "/rest/structure-gantt/1.0/ganttmacro/additionalsettings",
                GanttAdditionalRestSettings::new,
                this::populateAdditionalSettingsFromResponse
        );
    }

    @GET
    @Path("/settings")
    public Response settings(@QueryParam("link") String appLinkId) {
        // The link parameter goes to the loader unchanged, including when it is null.
        return ok(mySettingsLoader.loadSettings(appLinkId));
    }

    @GET
    @Path("/additionalsettings")
    public Response additionalSettings(@QueryParam("link") String appLinkId, @QueryParam("structureId") Long structureId) {
        // A missing structureId sends no extra parameters; for example, 42 becomes the single
        // entry structureId to "42".
        Map<String, String> params = structureId == null
                ? Collections.emptyMap()
                : Collections.singletonMap("structureId", structureId.toString());
        return ok(myAdditionalSettingsLoader.loadSettings(appLinkId, params));
    }

    /**
     * Reads the whole body as text and parses it into a separate object, then copies seven fields
     * onto the loader's instance; read and parse exceptions are declared and left to the loader.
     */
    private void populateFromResponse(GanttRestSettings settings, com.atlassian.sal.api.net.Response response) throws ResponseException, JsonProcessingException {
        final String responseString = response.getResponseBodyAsString();
        GanttRestSettings jiraData = objectMapper.readValue(responseString, GanttRestSettings.class);
        settings.structures = jiraData.structures;
        settings.zoomLevels = jiraData.zoomLevels;
        settings.timelineModes = jiraData.timelineModes;
        settings.yearStartOptions = jiraData.yearStartOptions;
        settings.ganttVersion = jiraData.ganttVersion;
        settings.darkFeatures = jiraData.darkFeatures;
        settings.error = jiraData.error;
    }

    /**
     * Same pattern as the main settings, copying the five baseline and sandbox fields plus the
     * error field.
     */
    private void populateAdditionalSettingsFromResponse(GanttAdditionalRestSettings settings, com.atlassian.sal.api.net.Response response) throws ResponseException, JsonProcessingException {
        final String responseString = response.getResponseBodyAsString();
        GanttAdditionalRestSettings jiraData = objectMapper.readValue(responseString, GanttAdditionalRestSettings.class);
        settings.noBaselineOption = jiraData.noBaselineOption;
        settings.originalScheduleOption = jiraData.originalScheduleOption;
        settings.baselines = jiraData.baselines;
        settings.noSandboxOption = jiraData.noSandboxOption;
        settings.sandboxes = jiraData.sandboxes;
        settings.error = jiraData.error;
    }
}
