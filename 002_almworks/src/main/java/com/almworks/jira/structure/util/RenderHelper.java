/*
 * Turns text into HTML for display. It uses Jira's wiki renderer, looked up on first use and then
 * kept, and falls back to HTML escaping when no renderer is found.
 */
package com.almworks.jira.structure.util;

import com.almworks.structure.commons.util.StrongLazyReference;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;

import java.util.function.Supplier;

public class RenderHelper {
  private final Supplier<JiraRendererPlugin> myRenderer;

  public RenderHelper(RendererManager rendererManager) {
    myRenderer = StrongLazyReference.create(() -> rendererManager.getRendererForType("atlassian-wiki-renderer"));
  }

  public String renderAsHTML(String content) {
    // Null content yields an empty string, and the renderer is not looked up.
    if (content == null) {
      return "";
    }
    final JiraRendererPlugin renderer = myRenderer.get();
    return renderer != null ? renderer.render(content, null) : Util.htmlEncode(content);
  }

  public String renderAsText(String content) {
    // Unlike renderAsHTML, this never applies wiki markup.
    return Util.htmlEncodeAndBr(content);
  }
}
