/*
 * Read-only GET action that loads the stored help content for the help dialog. The content is
 * rendered to HTML with the Jira wiki renderer, which is looked up once in the constructor; the
 * getters return empty values when no content is stored.
 */
package com.almworks.jira.structure.webwork;

import com.almworks.jira.structure.api.StructurePluginHelper;
import com.almworks.jira.structure.api.util.StructureUtil;
import com.almworks.jira.structure.welcome.HelpContentManager;
import com.atlassian.jira.issue.RendererManager;
import com.atlassian.jira.issue.fields.renderer.JiraRendererPlugin;
import com.atlassian.jira.security.request.RequestMethod;
import com.atlassian.jira.security.request.SupportedMethods;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.Nullable;

import webwork.action.ResultException;

/**
 * Provides custom help content for the help dialog
 */
@SupportedMethods({RequestMethod.GET})
public class StructureHelpDialog extends StructureActionSupport {

  private final HelpContentManager myHelpContentManager;
  // Marked nullable; it is passed unchanged to HelpContent.getContentHtml.
  @Nullable
  private final JiraRendererPlugin myRenderer;
  private @Nullable HelpContentManager.HelpContent myHelpContent;

  public StructureHelpDialog(StructurePluginHelper helper, HelpContentManager helpContentManager, RendererManager rendererManager) {
    super(helper);
    myHelpContentManager = helpContentManager;
    myRenderer = rendererManager.getRendererForType("atlassian-wiki-renderer");
  }

  @Override
  protected String action() throws ResultException {
    myHelpContent = myHelpContentManager.getHelpContent();
    return SUCCESS;
  }

  public boolean isHelpEmpty() {
    return myHelpContent == null;
  }

  public String getTitle() {
    if (myHelpContent == null) return "";
    return StructureUtil.nnv(myHelpContent.title, "");
  }

  @HtmlSafe
  public String getContentHtml() {
    if (myHelpContent == null) return "";
    // A null rendering becomes an empty string.
    return StructureUtil.nnv(myHelpContent.getContentHtml(myRenderer), "");
  }

  public List<HelpContentManager.Contact> getContacts() {
    if (myHelpContent == null) return Collections.emptyList();
    return myHelpContent.getContacts(myHelper);
  }

}
