/*
 * Renders client-supplied strings as wiki markup and returns the HTML under the same keys. The
 * renderer is looked up once when the resource is built, and every request reuses it.
 */
package com.almworks.jira.structure.rest.v2

import com.almworks.jira.structure.util.Util
import com.atlassian.jira.issue.RendererManager
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin
import javax.ws.rs.Consumes
import javax.ws.rs.POST
import javax.ws.rs.Path
import javax.ws.rs.Produces
import javax.ws.rs.core.MediaType
import javax.ws.rs.core.Response

@Path("/wiki-markup")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
class WikiRenderingResource(rendererManager: RendererManager) {
  /**
   * When this lookup returns null, no request ever renders wiki markup.
   */
  private val rendererPlugin: JiraRendererPlugin? = rendererManager.getRendererForType("atlassian-wiki-renderer")

  /**
   * Renders each value as wiki markup; falls back to HTML-encoded text when no renderer is available
   */
  @POST
  @Path("/render")
  fun render(values: Map<String, String>): Response {
    // No issue render context is passed, so rendering does not depend on any issue. mapValues
    // keeps every input key.
    val html = values.mapValues { rendererPlugin?.render(it.value, null) ?: Util.htmlEncode(it.value) }
    return Response.ok(html).build()
  }
}
