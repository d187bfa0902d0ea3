/*
 * Contract for supplying issue operation links and text looked up by name, with getText results
 * annotated as HTML-safe for Velocity templates.
 */
package com.almworks.jira.structure.webelements;

import com.atlassian.jira.plugin.webfragment.model.SimpleLink;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import java.util.List;

public interface IssueLinksInfoProvider {
  List<SimpleLink> getIssueOperations();

  @HtmlSafe
  String getText(String name);
}
