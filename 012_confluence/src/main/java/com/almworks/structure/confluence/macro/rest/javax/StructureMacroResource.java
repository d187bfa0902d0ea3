/*
 * Serves one anonymous-access JSON GET endpoint that returns Structure macro settings. The
 * constructor builds a settings loader from the injected factory, giving it the macro key, a
 * remote settings path, a factory for empty settings and a callback. The endpoint passes the link
 * parameter to that loader and wraps the result in the inherited no-cache response. The callback
 * parses the remote body with a mapper that ignores unknown properties and copies structures,
 * views, saved filters and the error onto the loader's object.
 */
package com.almworks.structure.confluence.macro.rest.javax;

import com.almworks.structure.confluence.macro.MacroSettingsLoader;
import com.almworks.structure.confluence.macro.MacroSettingsLoaderFactory;
import com.almworks.structure.confluence.macro.rest.data.RestSettings;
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
import javax.ws.rs.core.Response;

import static javax.ws.rs.core.MediaType.APPLICATION_JSON;

@Path("/macro")
@Consumes(APPLICATION_JSON)
@Produces(APPLICATION_JSON)
@AnonymousAllowed
@AnonymousSiteAccess
public class StructureMacroResource extends MacroAbstractResource {
    private final ObjectMapper objectMapper = JacksonUtils.defaultMapper();

    private final MacroSettingsLoader<RestSettings> mySettingsLoader;

    @Inject
    public StructureMacroResource(MacroSettingsLoaderFactory structureSettingsLoaderFactory) {
        this.mySettingsLoader = structureSettingsLoaderFactory.createLoader(
                "structuremacro",
                "/rest/structure/2.0/macro/settings",
                RestSettings::new,
                this::populateFromResponse
        );
    }

    @GET
    @Path("/settings")
    public Response settings(@QueryParam("link") String appLinkId) {
        return ok(mySettingsLoader.loadSettings(appLinkId));
    }

    /**
     * Fields not listed here keep whatever value the loader's object already had, because only
     * these four are copied from the parsed copy.
     */
    private void populateFromResponse(RestSettings settings, com.atlassian.sal.api.net.Response response) throws ResponseException, JsonProcessingException {
        final String responseString = response.getResponseBodyAsString();
        RestSettings jiraData = objectMapper.readValue(responseString, RestSettings.class);
        settings.structures = jiraData.structures;
        settings.views = jiraData.views;
        settings.savedfilters = jiraData.savedfilters;
        settings.error = jiraData.error;
    }

}
