/*
 * Renders a JSON map of wiki-markup strings with the wiki renderer. It keeps each key and replaces
 * each value with its rendered HTML.
 */
package com.almworks.jira.structure.rest.v2

import com.almworks.jira.structure.util.Util
import com.atlassian.jira.issue.RendererManager
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin
import javax.inject.Inject
import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/wiki-markup")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class WikiRenderingResource @Inject constructor(rendererManager: RendererManager) {

    /**
     * Resolved once at construction and nullable. When it is null, render HTML-encodes each value
     * instead of rendering it.
     */
    private val rendererPlugin: JiraRendererPlugin? = rendererManager.getRendererForType("atlassian-wiki-renderer")

    @POST
    @Path("/render")
    fun render(values: Map<String, String>): Response {
        // Falls back to HTML-encoded source text when no renderer or no output is available
        val rendered = values.mapValues { entry ->
            rendererPlugin?.render(entry.value, null) ?: Util.htmlEncode(entry.value)
        }
        // The response keys match the request keys, so an empty request map yields an empty JSON
        // object.
        return Response.ok(rendered).build()
    }
}
